package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * A certificate that is not fit for the purpose it is used for.
 */
public class CertificatePurposeException extends CertificateException {
    private static final long serialVersionUID = 1L;

    /** The reason: the key usage or extended key usage does not allow the purpose. */
    public static final String INVALID_USAGE = "invalid usage";

    private final String reason;
    /**
     * Transient, so a deserialized exception has a null certificate, though its reason and message
     * survive.
     */
    private final transient X509Certificate certificate;

    /**
     * Neither reason nor certificate is checked, so both may be null.
     */
    public CertificatePurposeException(String message, String reason, X509Certificate certificate) {
        super(message);
        this.reason = reason;
        this.certificate = certificate;
    }
}
