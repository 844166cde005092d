package com.ibm.jsse2;

import java.io.IOException;

/**
 * Handling of the CertificateStatus message.
 */
final class CertificateStatusHandlers {
    private CertificateStatusHandlers() {
    }

    /** Reacts to a handshake message that was expected and did not come. */
    interface AbsenceHandler {
        void absent(ConnectionContext context, HandshakeType.HandshakeMessage message) throws IOException;
    }

    /** Without a stapled status, the server's certificate is checked on its own: nothing is left to do. */
    static final AbsenceHandler absenceHandler = (context, message) -> {
        // Only logs: when no status is stapled, the handshake goes on without failing.
        if (SSLLogger.isOn && SSLLogger.isOn("ssl,handshake")) {
            SSLLogger.fine("No CertificateStatus message: the certificate status was not stapled");
        }
    };
}
