package com.ibm.jsse2;

/**
 * Handling of the CertificateStatus message (see CertificateStatusHandlers).
 */
final class CertificateStatus {
    /**
     * This is the same handler instance that CertificateStatusHandlers holds.
     */
    static final CertificateStatusHandlers.AbsenceHandler handshakeAbsence = CertificateStatusHandlers.absenceHandler;

    private CertificateStatus() {
    }
}
