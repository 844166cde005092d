/*
 * Checks the first certificate of a chain against the rules picked by the authType given at
 * creation: key-usage bits, extended-key-usage entries, a CipherType check, and clearing the
 * critical extension OIDs each usage accepts. checkTrusted sends the leaf certificate and its
 * critical-OID set to one checker, which throws on failure and removes the OIDs it accepts from
 * that set. Afterwards any OIDs left can reject the certificate, and on success every registered
 * ValidationListener is told. All OIDs, type names and messages come from the STRINGS table filled
 * at class load.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

class CertificateValidator
{
	/**
	 * Encoded string table, filled by the static initializer below.
	 */
	private static final String[] STRINGS = new String[61];

	static
	{
		int count = unpack("", 17, 123, 0);
		unpack("", 55, 103, count);
	}

	/**
	 * Decodes the length-prefixed segments of a packed string into the table,
	 * starting at the given index. Returns the next free index.
	 */
	private static int unpack(String packed, int firstLength, int key, int index)
	{
		int length = firstLength;
		int pos = 0;
		while (true)
		{
			// Each char is XORed with key ^ keyMask(i), where i restarts at 0 for every segment.
			// For example, i = 9 gives 9 % 7 = 2, mask 70, and with key 123 the XOR value is 123 ^
			// 70 = 61.
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			for (int i = 0; i < chars.length; i++)
				chars[i] = (char) (chars[i] ^ (key ^ keyMask(i)));
			STRINGS[index++] = new String(chars).intern();
			pos += length;
			// When the read position reaches the end, the next free index is returned so a
			// following call can append after it.
			if (pos >= packed.length())
				return index;
			length = packed.charAt(pos);
			pos++;
		}
	}

	private static int keyMask(int position)
	{
		// The masks repeat with period 7, so position 7 uses the same mask as position 0.
		switch (position % 7)
		{
			case 0:
				return 50;
			case 1:
				return 43;
			case 2:
				return 70;
			case 3:
				return 52;
			case 4:
				return 82;
			case 5:
				return 84;
			default:
				return 96;
		}
	}

	/**
	 * Like every constant below, this reads STRINGS and is only valid because the static block
	 * above has already filled it.
	 */
	private static final String ocspNoCheckOid = STRINGS[45];

	private static final String issuerAltNameOid = STRINGS[3];

	private static final String serverAuthOid = STRINGS[52];

	private static final String subjectAltNameOid = STRINGS[41];

	private static final String emailProtectionOid = STRINGS[57];

	private static final String timestampingOid = STRINGS[19];

	private static final String nameConstraintsOid = STRINGS[42];

	private static final String anyPolicyOid = STRINGS[4];

	private static final String codeSigningOid = STRINGS[29];

	private static final String clientAuthOid = STRINGS[54];

	private static final String CERTIFICATE_VERSION = STRINGS[22];

	private static final String ISSUER_ALT_NAME = STRINGS[8];

	private final static int NONE = 0;
	private final static int DIGITAL_SIGNATURE = 2;
	private final static int KEY_ENCIPHERMENT = 4;

	private static final Collection<String> digitalSignatureTypes = 
			
			Arrays.asList(STRINGS[28], STRINGS[2], STRINGS[48], STRINGS[23], STRINGS[7], STRINGS[32]);

	private static final Collection<String> keyEnciphermentTypes = 

			Arrays.asList(STRINGS[34]);

	private static final Collection<String> keyAgreementTypes = 
			
			Arrays.asList(STRINGS[46], STRINGS[38], STRINGS[53], STRINGS[14]);

	/**
	 * Picks the checker used in checkTrusted and is also passed to the listeners.
	 */
	private final String authType;
	private final String name;

	private CertificateValidator(String name, String authType)
	{
		this.name = name;
		this.authType = authType;
	}

	static CertificateValidator create(String name, String authType)
	{
		return new CertificateValidator(name, authType);
	}

	/**
	 * Checks whether the end-entity certificate of a certificate chain fits the
	 * usage this validator was created for.
	 * @param chain The certificate chain, end-entity certificate first.
	 * @param extendedKeyUsage The key type name, used by one of the usage types.
	 * @param errorOnCritical Whether to also drop one more extension OID from the critical set,
	 *        then reject the certificate if critical extensions not accepted for the usage remain.
	 * @throws CertificateException Error validating the certificate.
	 */
	void checkTrusted(X509Certificate[] chain, Object extendedKeyUsage, boolean errorOnCritical) throws CertificateException
	{
		// A match here returns before any check and before the listeners are notified.
		if (authType.equals(STRINGS[55])){
			return;
		}

		Set<String> nonCriticalOids = getCriticalExtensions(chain[0]);

		if (authType.equals(STRINGS[18]))
		{
			checkKeyUsageForAuthType(chain[0], (String)extendedKeyUsage, nonCriticalOids);
		}
		else if (authType.equals(STRINGS[20]))
			checkLeafUsage(chain[0], nonCriticalOids);
		else if (authType.equals(STRINGS[56]))
			checkServerUsage(chain[0], nonCriticalOids);
		else if (authType.equals(STRINGS[12]))
			checkServerUsage(chain[0], nonCriticalOids);
		else if (authType.equals(STRINGS[44]))
			checkServerUsage(chain[0], nonCriticalOids);
		else if (authType.equals(STRINGS[47]))
			checkClientUsage(chain[0], nonCriticalOids);
		else {
			// An unknown authType fails before the critical-extension test and before the
			// listeners run.
			throw new CertificateException(STRINGS[24] + authType);
		}



		// A caught exception, including the one thrown just above, is rethrown through
		// toCertificateException, which returns it unchanged.
		try {
			if (errorOnCritical)
			{
				removeExtensionOid(nonCriticalOids); 
				if (!nonCriticalOids.isEmpty())
					throw new CertificateException(String.valueOf(nonCriticalOids));
			}
		} catch (CertificateException e1) {
			throw toCertificateException(e1);
		}

		// This is reached only after every check has passed. A listener that throws stops the
		// later listeners from running.
		for (ValidationListener listener : ValidationListener.listeners) {
			listener.onValidated(authType, chain);
		}

	}

	private Set<String> getCriticalExtensions(X509Certificate x509Cert)
	{
		// getCriticalExtensionOIDs returns null when the certificate has no extensions at all, so
		// an empty set is used in its place.
		Set<String> nonCritical = x509Cert.getCriticalExtensionOIDs();
		if (nonCritical == null)
			nonCritical = Collections.emptySet();
		return nonCritical;
	}

	private void removeExtensionOid(Set<String> oidSet) throws CertificateException {
		oidSet.remove(STRINGS[43]);
	}

	private boolean hasExtendedKeyUsage(X509Certificate x509Cert, Set<String> oidSet, String extendedType) throws CertificateException {
		// A missing extension (null) passes. Otherwise the list must contain extendedType or
		// STRINGS[35].
		List<String> eKeyUsage = x509Cert.getExtendedKeyUsage();


		if (eKeyUsage != null) {
			if (!(eKeyUsage.contains(extendedType)||eKeyUsage.contains(STRINGS[35]))) {
				return false;
			}
		}

		return true;
	}

	private boolean hasKeyUsage(X509Certificate x509Cert,int usageArrayIndex) throws CertificateException {
		// Indexes follow X509Certificate.getKeyUsage: 0 is digitalSignature, 2 is keyEncipherment
		// and 4 is keyAgreement. A missing extension passes, but an array too short for the index
		// fails: a length of 3 fails index 4.
		boolean[] kUsage = x509Cert.getKeyUsage();

		if (kUsage != null) {
			if (kUsage.length <= usageArrayIndex)
				return false;
			else if (!kUsage[usageArrayIndex])
				return false;
		}

		return true;
	}

	/**
	 * This requires key-usage bit 0, the STRINGS[60] extended usage and CipherType approval, in
	 * that order, before it clears the accepted critical OIDs.
	 */
	private void checkLeafUsage(X509Certificate x509Cert, Set<String> oidSet) throws CertificateException {

		/* 4.2.1.3 Key Usage */
		if (!hasKeyUsage(x509Cert,0))
			throw new ValidationException(STRINGS[15], ValidationException.reason, x509Cert);

		/* 4.2.1.12 Extended Key Usage */
		if (!hasExtendedKeyUsage(x509Cert, oidSet,STRINGS[60]))
			throw new ValidationException(STRINGS[6], ValidationException.reason, x509Cert);

		if (!CipherType.isAllowed(x509Cert, STRINGS[16]))
			throw new ValidationException(STRINGS[30], ValidationException.reason, x509Cert);

		/* Critical extensions accepted for this usage */
		oidSet.remove(STRINGS[49]);
		oidSet.remove(ocspNoCheckOid);
		oidSet.remove(STRINGS[9]);

		removeExtensionOid(oidSet);
	}

	/**
	 * The lists are tested in order, keyEncipherment first, so a name found in more than one list
	 * gets that list's bit. A keyType in none of them throws a plain CertificateException before
	 * any extended usage check.
	 */
	private void checkKeyUsageForAuthType(X509Certificate x509Cert, String keyType, Set<String> oidSet) throws CertificateException {

		/* 4.2.1.3 Key Usage */
		if (keyEnciphermentTypes.contains(keyType))
		{
			if (!hasKeyUsage(x509Cert,2)) {
				throw new ValidationException(STRINGS[25], ValidationException.reason, x509Cert);
			}
		}
		else if (digitalSignatureTypes.contains(keyType))
		{
			if (!hasKeyUsage(x509Cert,0)) {
				throw new ValidationException(STRINGS[15], ValidationException.reason, x509Cert);
			}
		} else if (keyAgreementTypes.contains(keyType))
		{
			if (!hasKeyUsage(x509Cert,4)) {
				throw new ValidationException(STRINGS[26], ValidationException.reason, x509Cert);
			}
		} else {
			throw new CertificateException(STRINGS[58] + keyType);
		}

		/* 4.2.1.12 Extended Key Usage */
		if (hasExtendedKeyUsage(x509Cert, oidSet,STRINGS[31]))
		{
			
		}
		else if (hasExtendedKeyUsage(x509Cert, oidSet,STRINGS[11]))
		{
			
		}
		else if (hasExtendedKeyUsage(x509Cert, oidSet,STRINGS[13]))
		{
			
		}
		else
		{	
			throw new ValidationException(STRINGS[40], ValidationException.reason, x509Cert);
		}

		if (!CipherType.isAllowed(x509Cert, STRINGS[21]))
			throw new ValidationException(STRINGS[10], ValidationException.reason, x509Cert);


		/* Critical extensions accepted for this usage */
		oidSet.remove(STRINGS[49]);
		oidSet.remove(ocspNoCheckOid);
		oidSet.remove(STRINGS[33]);

		removeExtensionOid(oidSet);
	}

	/**
	 * The same rules serve three authType values.
	 */
	private void checkServerUsage(X509Certificate x509Cert, Set<String> oidSet) throws CertificateException {

		/* 4.2.1.3 Key Usage */
		if (!hasKeyUsage(x509Cert,0))
			throw new ValidationException(STRINGS[15], ValidationException.reason, x509Cert);

		/* 4.2.1.12 Extended Key Usage */
		if (!hasExtendedKeyUsage(x509Cert, oidSet, STRINGS[5]))
			throw new ValidationException(STRINGS[59], ValidationException.reason, x509Cert);

		// For the STRINGS[37] authType, both the CipherType check and the removal of STRINGS[33]
		// are skipped, so that OID stays and still counts when errorOnCritical is set.
		if (!(authType.equals(STRINGS[37])))
		{
			if (!CipherType.isAllowed(x509Cert, STRINGS[36]))
				throw new ValidationException(STRINGS[1], ValidationException.reason, x509Cert);

			oidSet.remove(STRINGS[33]);
		}

		/* Critical extensions accepted for this usage */
		oidSet.remove(STRINGS[49]);		
		oidSet.remove(ocspNoCheckOid);	

		removeExtensionOid(oidSet);
	}

	private void checkClientUsage(X509Certificate x509Cert, Set<String> oidSet) throws CertificateException {

		/* 4.2.1.3 Key Usage */
		if (!hasKeyUsage(x509Cert,0))
			throw new ValidationException(STRINGS[27], ValidationException.reason, x509Cert);

		/* 4.2.1.12 Extended Key Usage */
		List<String> eKeyUsage = x509Cert.getExtendedKeyUsage();

		// Unlike the other checkers, this one rejects a certificate that has no extended key usage
		// instead of letting it pass.
		if (eKeyUsage == null)
			throw new ValidationException(STRINGS[17], ValidationException.reason, x509Cert);

		if (!hasExtendedKeyUsage(x509Cert, oidSet,STRINGS[0]))
			throw new ValidationException(STRINGS[50], ValidationException.reason, x509Cert);

		/* Critical extensions accepted for this usage */
		oidSet.remove(STRINGS[51]);
		oidSet.remove(STRINGS[39]);

		removeExtensionOid(oidSet);
	}


	/**
	 * Returns its argument as is, so the original exception and its stack trace reach the caller.
	 */
	private static CertificateException toCertificateException(CertificateException e) {
		return e;
	}
}
