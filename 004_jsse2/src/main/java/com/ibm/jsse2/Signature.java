package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

/**
 * A handshake signature: a TlsSignature that also takes single bytes.
 */
final class Signature extends TlsSignature {
    Signature(String algorithm) throws NoSuchAlgorithmException {
        super(algorithm);
    }

    /**
     * Adds one byte to the data being signed or verified.
     */
    void updateByte(byte b) throws SignatureException {
        update(b);
    }
}
