package com.ibm.jsse2.util;

import java.security.cert.X509Certificate;

/**
 * A certificate that failed validation for the use it is put to.
 */
public class ValidationException extends CertificatePurposeException {
    private static final long serialVersionUID = 1L;

    /** The reason: the certificate's usage does not allow the use. */
    public static final String reason = INVALID_USAGE;

    /**
     * The reason passed in is handed on as given; it need not equal the static reason.
     */
    public ValidationException(String message, String reason, X509Certificate certificate) {
        super(message, reason, certificate);
    }
}
