package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told of each certificate chain that passed validation; a listener may refuse it.
 */
public interface ValidationListener {
    /**
     * Shared by all implementations; copy-on-write lets listeners be added while a validation
     * iterates the list.
     */
    List<ValidationListener> listeners = new CopyOnWriteArrayList<>();

    void onValidated(String purpose, X509Certificate[] certificates) throws CertificateException;
}
