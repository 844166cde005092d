package com.ibm.jsse2;

/**
 * What the handshake hash needs of the negotiated cipher suite: its hash algorithm.
 */
class HandshakeParams {
    /**
     * Has no initializer, so it is null until a hash algorithm is assigned.
     */
    CipherSuite.HashAlgorithm hashAlg;
}
