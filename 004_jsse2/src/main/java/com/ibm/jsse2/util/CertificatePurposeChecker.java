package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificatePurposeChecker {
    private static final String KEY_USAGE_EXTENSION;
    private static final String BASIC_CONSTRAINTS_EXTENSION;
    private static final String NAME_CONSTRAINTS_EXTENSION;
    private static final String POLICY_EXTENSION;
    private static final String CERT_POLICIES_EXTENSION;
    private static final String SUBJECT_ALT_NAME_EXTENSION;
    private static final String ISSUER_ALT_NAME_EXTENSION;
    private static final String EXTENDED_KEY_USAGE_EXTENSION;
    private static final String POLICY_MAPPINGS_EXTENSION;
    private static final String AUTHORITY_KEY_ID_EXTENSION;
    private static final String SUBJECT_KEY_ID_EXTENSION;
    private static final String CRL_DISTRIBUTION_EXTENSION;
    private static final int DIGITAL_SIGNATURE_BIT = 0;
    private static final int KEY_ENCIPHERMENT_BIT = 2;
    private static final int KEY_AGREEMENT_BIT = 4;
    private static final Collection<String> DIGITAL_SIGNATURE_TYPES;
    private static final Collection<String> KEY_ENCIPHERMENT_TYPES;
    private static final Collection<String> KEY_AGREEMENT_TYPES;
    private final String purpose;
    private final String authType;
    private static final String[] names;
    
    private CertificatePurposeChecker(final String authType, final String purpose) {
        this.authType = authType;
        this.purpose = purpose;
    }
    
    static CertificatePurposeChecker create(final String authType, final String purpose) {
        return new CertificatePurposeChecker(authType, purpose);
    }
    
    void validate(final X509Certificate[] certificates, final Object algorithm, final boolean removeExtension) throws CertificateException {
        if (this.purpose.equals(CertificatePurposeChecker.names[0])) {
            return;
        }
        final Set<String> criticalExtensionOids = this.getCriticalExtensionOids(certificates[0]);
        if (this.purpose.equals(CertificatePurposeChecker.names[33])) {
            this.checkPurposeUsage(certificates[0], (String)algorithm, criticalExtensionOids);
        }
        else if (this.purpose.equals(CertificatePurposeChecker.names[56])) {
            this.checkCaCertificate(certificates[0], criticalExtensionOids);
        }
        else if (this.purpose.equals(CertificatePurposeChecker.names[8])) {
            this.checkServerCertificate(certificates[0], criticalExtensionOids);
        }
        else if (this.purpose.equals(CertificatePurposeChecker.names[34])) {
            this.checkServerCertificate(certificates[0], criticalExtensionOids);
        }
        else if (this.purpose.equals(CertificatePurposeChecker.names[19])) {
            this.checkServerCertificate(certificates[0], criticalExtensionOids);
        }
        else if (this.purpose.equals(CertificatePurposeChecker.names[42])) {
            this.checkCodeSigningCertificate(certificates[0], criticalExtensionOids);
        }
        else {
            throw new CertificateException(CertificatePurposeChecker.names[50] + this.purpose);
        }
        if (removeExtension) {
            this.removeKnownExtensions(criticalExtensionOids);
            if (!criticalExtensionOids.isEmpty()) {
                throw new CertificateException(String.valueOf(criticalExtensionOids));
            }
        }
        for (final ValidationListener validationListener : ValidationListener.listeners) {
            validationListener.onValidation(this.purpose, certificates);
        }
    }
    
    private Set<String> getCriticalExtensionOids(final X509Certificate x509Certificate) {
        Set criticalExtensionOIDs = x509Certificate.getCriticalExtensionOIDs();
        if (criticalExtensionOIDs == null) {
            criticalExtensionOIDs = Collections.emptySet();
        }
        return criticalExtensionOIDs;
    }
    
    private void removeKnownExtensions(final Set<String> set) throws CertificateException {
        set.remove(CertificatePurposeChecker.names[2]);
    }
    
    private boolean hasExtendedKeyUsage(final X509Certificate x509Certificate, final Set<String> set, final String usage) throws CertificateException {
        final List extendedKeyUsage = x509Certificate.getExtendedKeyUsage();
        return extendedKeyUsage == null || extendedKeyUsage.contains(usage) || extendedKeyUsage.contains(CertificatePurposeChecker.names[5]);
    }
    
    private boolean hasKeyUsageBit(final X509Certificate x509Certificate, final int bit) throws CertificateException {
        final boolean[] keyUsage = x509Certificate.getKeyUsage();
        return keyUsage == null || (keyUsage.length > bit && keyUsage[bit]);
    }
    
    private void checkCaCertificate(final X509Certificate x509Certificate, final Set<String> set) throws CertificateException {
        if (!this.hasKeyUsageBit(x509Certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[35], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        if (!this.hasExtendedKeyUsage(x509Certificate, set, CertificatePurposeChecker.names[31])) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[32], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        if (!CertificateExtensionUtil.isValid(x509Certificate, CertificatePurposeChecker.names[60])) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[15], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        set.remove(CertificatePurposeChecker.names[55]);
        set.remove(CertificatePurposeChecker.names[48]);
        set.remove(CertificatePurposeChecker.names[29]);
        this.removeKnownExtensions(set);
    }
    
    private void checkPurposeUsage(final X509Certificate x509Certificate, final String algorithm, final Set<String> set) throws CertificateException {
        if (CertificatePurposeChecker.KEY_ENCIPHERMENT_TYPES.contains(algorithm)) {
            if (!this.hasKeyUsageBit(x509Certificate, KEY_ENCIPHERMENT_BIT)) {
                throw new CertificatePurposeException(CertificatePurposeChecker.names[22], CertificatePurposeException.INVALID_USAGE, x509Certificate);
            }
        }
        else if (CertificatePurposeChecker.DIGITAL_SIGNATURE_TYPES.contains(algorithm)) {
            if (!this.hasKeyUsageBit(x509Certificate, DIGITAL_SIGNATURE_BIT)) {
                throw new CertificatePurposeException(CertificatePurposeChecker.names[10], CertificatePurposeException.INVALID_USAGE, x509Certificate);
            }
        }
        else {
            if (!CertificatePurposeChecker.KEY_AGREEMENT_TYPES.contains(algorithm)) {
                throw new CertificateException(CertificatePurposeChecker.names[4] + algorithm);
            }
            if (!this.hasKeyUsageBit(x509Certificate, KEY_AGREEMENT_BIT)) {
                throw new CertificatePurposeException(CertificatePurposeChecker.names[7], CertificatePurposeException.INVALID_USAGE, x509Certificate);
            }
        }
        try {
            if (!this.hasExtendedKeyUsage(x509Certificate, set, CertificatePurposeChecker.names[25]) && !this.hasExtendedKeyUsage(x509Certificate, set, CertificatePurposeChecker.names[51]) && !this.hasExtendedKeyUsage(x509Certificate, set, CertificatePurposeChecker.names[58])) {
                throw new CertificatePurposeException(CertificatePurposeChecker.names[38], CertificatePurposeException.INVALID_USAGE, x509Certificate);
            }
        }
        catch (CertificateException ex) {
            throw toCertificateException(ex);
        }
        if (!CertificateExtensionUtil.isValid(x509Certificate, CertificatePurposeChecker.names[17])) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[20], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        set.remove(CertificatePurposeChecker.names[49]);
        set.remove(CertificatePurposeChecker.names[53]);
        set.remove(CertificatePurposeChecker.names[12]);
        this.removeKnownExtensions(set);
    }
    
    private void checkServerCertificate(final X509Certificate x509Certificate, final Set<String> set) throws CertificateException {
        if (!this.hasKeyUsageBit(x509Certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[10], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        if (!this.hasExtendedKeyUsage(x509Certificate, set, CertificatePurposeChecker.names[23])) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[54], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        if (!this.purpose.equals(CertificatePurposeChecker.names[6])) {
            if (!CertificateExtensionUtil.isValid(x509Certificate, CertificatePurposeChecker.names[24])) {
                throw new CertificatePurposeException(CertificatePurposeChecker.names[3], CertificatePurposeException.INVALID_USAGE, x509Certificate);
            }
            set.remove(CertificatePurposeChecker.names[12]);
        }
        set.remove(CertificatePurposeChecker.names[49]);
        set.remove(CertificatePurposeChecker.names[53]);
        this.removeKnownExtensions(set);
    }
    
    private void checkCodeSigningCertificate(final X509Certificate x509Certificate, final Set<String> set) throws CertificateException {
        if (!this.hasKeyUsageBit(x509Certificate, DIGITAL_SIGNATURE_BIT)) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[10], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        if (x509Certificate.getExtendedKeyUsage() == null) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[21], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        if (!this.hasExtendedKeyUsage(x509Certificate, set, CertificatePurposeChecker.names[37])) {
            throw new CertificatePurposeException(CertificatePurposeChecker.names[45], CertificatePurposeException.INVALID_USAGE, x509Certificate);
        }
        set.remove(CertificatePurposeChecker.names[49]);
        set.remove(CertificatePurposeChecker.names[53]);
        this.removeKnownExtensions(set);
    }
    
    private static CertificateException toCertificateException(final CertificateException ex) {
        return ex;
    }
    
    static {
        // Decodes the string table: two encoded blocks of length-prefixed parts, XOR-masked per character
        final String[] decoded = new String[61];
        int count = 0;
        String encoded = "";
        int length = "".length();
        char partLength = '\u0007';
        int index = -1;
    outer:
        while (true) {
            int key = 24;
            String part = encoded.substring(++index, index + partLength);
            int stage = -1;
            while (true) {
                final char[] chars = part.toCharArray();
                int pos = 0;
                do {
                    int mask;
                    switch (pos % 7) {
                        case 0: {
                            mask = 15;
                            break;
                        }
                        case 1: {
                            mask = 8;
                            break;
                        }
                        case 2: {
                            mask = 53;
                            break;
                        }
                        case 3: {
                            mask = 39;
                            break;
                        }
                        case 4: {
                            mask = 83;
                            break;
                        }
                        case 5: {
                            mask = 5;
                            break;
                        }
                        default: {
                            mask = 71;
                            break;
                        }
                    }
                    chars[pos] = (char)(chars[pos] ^ (key ^ mask));
                    pos++;
                } while (pos < chars.length);
                final String value = new String(chars).intern();
                if (stage == 0) {
                    decoded[count++] = value;
                    if ((index += partLength) >= length) {
                        break outer;
                    }
                    partLength = encoded.charAt(index);
                }
                else {
                    decoded[count++] = value;
                    if ((index += partLength) < length) {
                        partLength = encoded.charAt(index);
                        continue outer;
                    }
                    encoded = "";
                    length = "".length();
                    partLength = '\u000b';
                    index = -1;
                }
                key = 55;
                part = encoded.substring(++index, index + partLength);
                stage = 0;
            }
        }
        names = decoded;
        NAME_CONSTRAINTS_EXTENSION = CertificatePurposeChecker.names[47];
        EXTENDED_KEY_USAGE_EXTENSION = CertificatePurposeChecker.names[11];
        BASIC_CONSTRAINTS_EXTENSION = CertificatePurposeChecker.names[41];
        POLICY_MAPPINGS_EXTENSION = CertificatePurposeChecker.names[46];
        AUTHORITY_KEY_ID_EXTENSION = CertificatePurposeChecker.names[13];
        POLICY_EXTENSION = CertificatePurposeChecker.names[52];
        SUBJECT_KEY_ID_EXTENSION = CertificatePurposeChecker.names[39];
        CRL_DISTRIBUTION_EXTENSION = CertificatePurposeChecker.names[30];
        CERT_POLICIES_EXTENSION = CertificatePurposeChecker.names[26];
        KEY_USAGE_EXTENSION = CertificatePurposeChecker.names[53];
        ISSUER_ALT_NAME_EXTENSION = CertificatePurposeChecker.names[18];
        SUBJECT_ALT_NAME_EXTENSION = CertificatePurposeChecker.names[59];
        DIGITAL_SIGNATURE_TYPES = Arrays.asList(CertificatePurposeChecker.names[14], CertificatePurposeChecker.names[44], CertificatePurposeChecker.names[27], CertificatePurposeChecker.names[16], CertificatePurposeChecker.names[57], CertificatePurposeChecker.names[36]);
        KEY_ENCIPHERMENT_TYPES = Arrays.asList(new String[]{CertificatePurposeChecker.names[43]});
        KEY_AGREEMENT_TYPES = Arrays.asList(CertificatePurposeChecker.names[40], CertificatePurposeChecker.names[28], CertificatePurposeChecker.names[9], CertificatePurposeChecker.names[1]);
    }
}
