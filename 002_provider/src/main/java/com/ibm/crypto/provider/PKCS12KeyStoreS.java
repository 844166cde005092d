/*
 * Implements a PKCS#12-backed key store service that keeps all entries in memory and reads or
 * writes them as one PFX structure. engineLoad decodes a PFX, checks its MAC, and turns
 * friendly-named items into named entries and the remaining keys and certificates into unnamed
 * ones. Private keys are held only in password-protected form and are recovered with KeyProtector
 * when read or stored. Key entries get their certificate chains from buildCertificateChain, which
 * pairs each key with a certificate by a trial signature. engineStore reverses the process by
 * adding every entry to a new PFX under one password.
 */
package com.ibm.crypto.provider;

import com.ibm.security.pkcs12.PFX;
import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

public class PKCS12KeyStoreS extends KeyStoreSpi {
	/**
	 * Maps a lowercased alias to one of four entry kinds: NamedKeyEntry or UnnamedKeyEntry
	 * (protected key bytes plus optional chain), or NamedCertEntry or UnnamedCertEntry (a single
	 * certificate); every public lookup lowercases its alias before using this table.
	 */
	private Hashtable entries = new Hashtable();
	/**
	 * Fixed payload that buildCertificateChain signs and verifies to test whether a certificate's
	 * public key matches a private key.
	 */
	private static final byte[] signatureData;
	/**
	 * Shared by every alias, so engineGetCreationDate returns the same instant (the Unix epoch)
	 * for all entries.
	 */
	private static Date creationDate;
	/**
	 * Set only by engineLoad; while it is null, certificates are returned exactly as stored, with
	 * no re-parsing.
	 */
	private CertificateFactory certFactory = null;
	/**
	 * When present, this class decides whether the certificate getters re-parse a certificate
	 * through certFactory; it stays null if loading the class fails.
	 */
	private static Class certificateClass;
	/**
	 * Message, algorithm and provider names used across the class, indexed by position and filled
	 * once by the static initializer.
	 */
	private static final String[] strings;
	static {
		// 23 masked strings, then the signature test data, then a certificate class name
		String[] ss = new String[23];
		// Each slot is unmasked in order, so an index used elsewhere always refers to the same
		// position in this table.
		for (int index = 0; index < ss.length; index++) {
			ss[index] = unmask("");
		}
		strings = ss;
		creationDate = new Date(0L);
		signatureData = unmask("").getBytes();
		certificateClass = null;
		try {
			// Any failure to load the class is swallowed, leaving certificateClass null so the
			// getters skip re-parsing.
			certificateClass = Class.forName(unmask(""));
		} catch (Exception exception) {
			/* empty */
		}
	}

	/**
	 * Reverses the masking by XORing each character with a key that repeats every five positions;
	 * for example, index 7 falls in slot 7 % 5 = 2 and uses 67.
	 */
	private static String unmask(String masked) {
		char[] cs = masked.toCharArray();
		for (int index = 0; index < cs.length; index++) {
			int mask;
			switch (index % 5) {
			case 0:
				mask = 90;
				break;
			case 1:
				mask = 19;
				break;
			case 2:
				mask = 67;
				break;
			case 3:
				mask = 121;
				break;
			case 4:
			default:
				mask = 5;
			}
			cs[index] = (char) (cs[index] ^ mask);
		}
		// Interned so that equal results share one String instance.
		return new String(cs).intern();
	}

	/**
	 * Returns null for an unknown alias or a certificate-only entry; for a key entry it decodes
	 * the stored bytes and lets KeyProtector decrypt them with the given password.
	 */
	public Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
		Key key = null;
		Object object;
		// A null alias throws NullPointerException here, as in every other alias lookup.
		object = entries.get(alias.toLowerCase());
		if (object == null || object instanceof NamedCertEntry || object instanceof UnnamedCertEntry)
			return null;
		KeyProtector protector = new KeyProtector(password);
		if (object instanceof NamedKeyEntry) {
			byte[] bytes = ((NamedKeyEntry) object).protectedKey;
			EncryptedPrivateKeyInfo encryptedPrivateKeyInfo;
			try {
				// Bytes that no longer parse as EncryptedPrivateKeyInfo are reported as an
				// unrecoverable key, not as an I/O error.
				encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bytes);
			} catch (IOException ioe) {
				throw new UnrecoverableKeyException(strings[21]);
			}
			// A wrong password surfaces from recover, since the protected form can only be opened
			// with the password used when it was stored.
			key = protector.recover(encryptedPrivateKeyInfo);
		} else if (object instanceof UnnamedKeyEntry) {
			byte[] bytes = ((UnnamedKeyEntry) object).protectedKey;
			EncryptedPrivateKeyInfo encryptedPrivateKeyInfo;
			try {
				encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(bytes);
			} catch (IOException ioe) {
				throw new UnrecoverableKeyException(strings[20]);
			}
			key = protector.recover(encryptedPrivateKeyInfo);
		}

		return key;
	}

	/**
	 * Returns a copy of the stored chain so that callers cannot change the entry; certificate
	 * entries and chainless key entries give null.
	 */
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate[] certificates = null;
		Object object;
		object = entries.get(alias.toLowerCase());
		if (object == null)
			return null;
		if (object instanceof NamedKeyEntry) {
			if (((NamedKeyEntry) object).chain != null)
				certificates = ((NamedKeyEntry) object).chain.clone();
		} else if (object instanceof UnnamedKeyEntry) {
			if (((UnnamedKeyEntry) object).chain != null)
				certificates = ((UnnamedKeyEntry) object).chain.clone();
		}

		// Without a factory the copy is returned as is; re-parsing happens only after engineLoad
		// has set certFactory.
		if (certificates == null || certFactory == null)
			return certificates;
		if (certificates[0] == null)
			return certificates;
		// The leading certificate's class decides the conversion for the whole array.
		if (certificateClass == null || certificateClass.isInstance(certificates[0]))
			return certificates;
		for (int i = 0; i < certificates.length; i++) {
			if (certificates[i] != null) {
				Certificate certificate = certificates[i];
				try {
					byte[] encoded = certificates[i].getEncoded();
					ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(encoded);
					// Each certificate is rebuilt from its encoded form by certFactory, so the
					// returned objects come from that factory's implementation.
					certificates[i] = certFactory.generateCertificate(bytearrayinputstream);
				} catch (Exception exception) {
					// On any parse failure the original object stays in that slot, so the array
					// never gains nulls from this loop.
					certificates[i] = certificate;
				}
			}
		}

		return certificates;
	}

	/**
	 * Gives a certificate entry's certificate, or the first certificate of a key entry's chain,
	 * which is the certificate matched to the key.
	 */
	public Certificate engineGetCertificate(String alias) {
		Certificate certificate = null;
		Object object;
		object = entries.get(alias.toLowerCase());
		if (object == null)
			return null;
		if (object instanceof NamedCertEntry)
			certificate = ((NamedCertEntry) object).certificate;
		else if (object instanceof UnnamedCertEntry)
			certificate = ((UnnamedCertEntry) object).certificate;
		else if (object instanceof NamedKeyEntry) {
			if (((NamedKeyEntry) object).chain != null)
				certificate = ((NamedKeyEntry) object).chain[0];
		} else if (object instanceof UnnamedKeyEntry && ((UnnamedKeyEntry) object).chain != null)
			certificate = ((UnnamedKeyEntry) object).chain[0];
		if (certificate == null || certFactory == null)
			return certificate;
		// Here the encoding round trip runs only when the certificate is an instance of
		// certificateClass.
		if (certificateClass == null || !certificateClass.isInstance(certificate))
			return certificate;
		Certificate original = certificate;
		try {
			byte[] encoded = certificate.getEncoded();
			ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(encoded);
			certificate = certFactory.generateCertificate(bytearrayinputstream);
		} catch (Exception exception) {
			// On failure the caller still gets the stored certificate, not an exception.
			certificate = original;
		}
		return certificate;
	}

	public Date engineGetCreationDate(String alias) {
		return creationDate;
	}

	/**
	 * Only PrivateKey values are stored; any other Key type returns without adding an entry, and
	 * an existing entry under the alias is replaced.
	 */
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] certificates) throws KeyStoreException {
		NamedKeyEntry entry;
		// Writes to entries are serialized on the table itself, which also guards engineStore and
		// the body of engineLoad.
		synchronized (entries) {
			try {
				KeyProtector protector = new KeyProtector(password);
				// The key is held only in the form KeyProtector produces from the password, so the
				// same password is needed later to read it back.
				if (key instanceof PrivateKey) {
					entry = new NamedKeyEntry(this);
					entry.protectedKey = protector.protect((PrivateKey) key);
					if (certificates != null) {
						// A chain of two or more certificates must link issuer to subject and hold
						// no duplicates; a single certificate is accepted without checks.
						if (certificates.length > 1 && (!isChainConsistent(certificates)))
							throw new KeyStoreException(strings[7]);
						// The chain is copied so that later changes to the caller's array do not
						// affect the entry.
						entry.chain = certificates.clone();
					}
					entries.put(alias.toLowerCase(), entry);
				}
			} catch (Exception exception) {
				// Every failure, including the consistency error above, is rethrown as a
				// KeyStoreException that keeps only the message.
				throw new KeyStoreException(exception.getMessage());
			}
		}
	}

	public void engineSetKeyEntry(String alias, byte[] bytes, Certificate[] certificates) throws KeyStoreException {
		// Adding already-protected key bytes is always refused.
		throw new KeyStoreException(strings[22]);
	}

	/**
	 * Replaces any certificate entry or unnamed key entry under the alias, but refuses to
	 * overwrite a named key entry.
	 */
	public void engineSetCertificateEntry(String alias, Certificate certificate) throws KeyStoreException {
		NamedCertEntry entry;
		synchronized (entries) {
			Object object;
			object = entries.get(alias.toLowerCase());
			if (object != null && object instanceof NamedKeyEntry)
				throw new KeyStoreException(strings[19]);
			entry = new NamedCertEntry(this);
			entry.certificate = certificate;
			entries.put(alias.toLowerCase(), entry);
		}
	}

	public void engineDeleteEntry(String alias) throws KeyStoreException {
		synchronized (entries) {
			// Removing an absent alias does nothing.
			entries.remove(alias.toLowerCase());
		}
	}

	/**
	 * The aliases come back in lowercase, since that is how every insertion stores them.
	 */
	public Enumeration engineAliases() {
		return entries.keys();
	}

	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias.toLowerCase());
	}

	public int engineSize() {
		return entries.size();
	}

	/**
	 * True only for the two key-entry kinds; unknown aliases give false.
	 */
	public boolean engineIsKeyEntry(String alias) {
		boolean bool = false;
		Object object;
		object = entries.get(alias.toLowerCase());
		if (object == null)
			return bool;
		if (object instanceof NamedKeyEntry || object instanceof UnnamedKeyEntry)
			bool = true;
		return bool;
	}

	public boolean engineIsCertificateEntry(String alias) {
		boolean bool = false;
		Object object;
		object = entries.get(alias.toLowerCase());
		if (object == null)
			return bool;
		if (object instanceof NamedCertEntry || object instanceof UnnamedCertEntry)
			bool = true;
		return bool;
	}

	/**
	 * Scans every entry and returns the first alias whose certificate, or whose chain's first
	 * certificate, equals the argument; Hashtable order is unspecified, so which match wins is not
	 * fixed.
	 */
	public String engineGetCertificateAlias(Certificate certificate) {
		Enumeration enumeration = entries.keys();
		while (enumeration.hasMoreElements()) {
			String alias = (String) enumeration.nextElement();
			Object object = entries.get(alias);
			Certificate entryCertificate;
			// Key entries without a chain have no certificate to compare and are skipped.
			if (object instanceof NamedCertEntry)
				entryCertificate = ((NamedCertEntry) object).certificate;
			else if (object instanceof UnnamedCertEntry)
				entryCertificate = ((UnnamedCertEntry) object).certificate;
			else if (object instanceof NamedKeyEntry) {
				if (((NamedKeyEntry) object).chain != null)
					entryCertificate = ((NamedKeyEntry) object).chain[0];
				else
					continue;
			} else if (object instanceof UnnamedKeyEntry) {
				if (((UnnamedKeyEntry) object).chain != null)
					entryCertificate = ((UnnamedKeyEntry) object).chain[0];
				else
					continue;
			} else
				continue;
			// Certificate.equals compares encoded forms, so an equal copy of a stored certificate
			// also matches.
			if (entryCertificate.equals(certificate))
				return alias;
		}
		return null;
	}

	/**
	 * Writes all entries as one PFX under a single password; each stored key is first recovered
	 * with that password, so an entry protected under a different one makes the whole store fail.
	 */
	public void engineStore(OutputStream outputstream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		synchronized (entries) {
			if (password == null)
				throw new IllegalArgumentException(strings[18]);
			// The current time in milliseconds seeds the local key IDs, which count up by one per
			// key and per certificate within this call.
			long l = new Date().getTime();
			try {
				PFX pfx = new PFX();
				Enumeration enumeration = entries.keys();
				while (enumeration.hasMoreElements()) {
					String alias = (String) enumeration.nextElement();
					Object object = entries.get(alias);
					if (object instanceof NamedKeyEntry) {
						// The key and the first certificate of its chain share this ID; e.g. with
						// l = 1000 the key and chain[0] get "1000", chain[1] gets "1001" and
						// chain[2] gets "1002".
						byte[] localId = String.valueOf(l++).getBytes();
						KeyProtector privatekeyprotector = new KeyProtector(password);
						byte[] protectedKey = ((NamedKeyEntry) object).protectedKey;
						pfx.addPrivateKey((PrivateKey) privatekeyprotector.recover(new EncryptedPrivateKeyInfo(protectedKey)), alias, localId);
						Certificate[] certificates = ((NamedKeyEntry) object).chain;
						if (certificates != null) {
							for (int i = 0; i < certificates.length; i++) {
								pfx.addCertificate(certificates[i], alias, localId);
								// The ID advances after each certificate, so every later
								// certificate in the chain gets a fresh ID that no key uses.
								localId = String.valueOf(l++).getBytes();
							}
						}
					} else if (object instanceof UnnamedKeyEntry) {
						byte[] localId = String.valueOf(l++).getBytes();
						KeyProtector privatekeyprotector = new KeyProtector(password);
						byte[] protectedKey = ((UnnamedKeyEntry) object).protectedKey;
						// Unnamed entries are written with no friendly name, so on reload they
						// take the unnamed paths again.
						pfx.addPrivateKey((PrivateKey) privatekeyprotector.recover(new EncryptedPrivateKeyInfo(protectedKey)), null, localId);
						Certificate[] certificates = ((UnnamedKeyEntry) object).chain;
						if (certificates != null) {
							for (int i = 0; i < certificates.length; i++) {
								pfx.addCertificate(certificates[i], null, localId);
								localId = String.valueOf(l++).getBytes();
							}
						}
					} else if (object instanceof NamedCertEntry) {
						byte[] localId = String.valueOf(l++).getBytes();
						pfx.addCertificate(((NamedCertEntry) object).certificate, alias, localId);
					} else if (object instanceof UnnamedCertEntry) {
						byte[] localId = String.valueOf(l++).getBytes();
						pfx.addCertificate(((UnnamedCertEntry) object).certificate, null, localId);
					}
				}
				// Integrity and privacy protection are applied once, after all items are added,
				// using the algorithm named by strings[16].
				pfx.protect(strings[16], password);
				pfx.encode(outputstream);
			} catch (Exception exception) {
				// Every failure, including a wrong password on key recovery, reaches the caller as
				// an IOException carrying the cause's message.
				throw new IOException(strings[17] + exception.getMessage());
			}
		}
	}

	/**
	 * Rebuilds the entry table from a PFX stream in phases: friendly-named items first, then
	 * unnamed plain keys, then unnamed shrouded keys, then certificates not yet used; earlier
	 * phases record what they consumed so later phases can skip it.
	 */
	public void engineLoad(InputStream inputstream, char[] password) throws IOException, NoSuchAlgorithmException, CertificateException {
		try {
			// A system property is compared as a string with strings[13]; only when it sorts lower
			// is a CertificateFactory requested from the provider named by strings[8].
			String version = System.getProperty(strings[14]);
			if (version.compareTo(strings[13]) < 0) {
				try {
					certFactory = CertificateFactory.getInstance(strings[9], strings[8]);
				} catch (NoSuchProviderException nosuchprovidere) {
					certFactory = null;
				}
			}
		} catch (SecurityException securityexception) {
			// If the security manager blocks the property read, certificates are later returned
			// without re-parsing.
			certFactory = null;
		}
		synchronized (entries) {
			// A null stream or null password leaves the table unchanged and reads nothing;
			// existing entries are never cleared here.
			if (inputstream == null)
				return;
			if (password == null)
				return;
			byte[] data = inputstream.readAllBytes();
			PFX pfx = null;
			try {
				pfx = new PFX(data);
			} catch (IOException ioexception) {
				throw new IOException(strings[10], ioexception);
			}
			// The MAC is checked before any content is extracted, so a wrong password fails here
			// with an IOException.
			if (!pfx.verifyMac(password))
				throw new IOException(strings[11]);
			String[] friendlyNames = (null);
			try {
				// Friendly names are optional; any failure reading them drops every item into the
				// unnamed phases below.
				friendlyNames = pfx.getFriendlyNames(password);
			} catch (Exception exception) {
				friendlyNames = null;
			}
			// Holds certificates claimed by friendly names, so the certificate phase can skip
			// them.
			Vector vector = new Vector();
			PrivateKeyInfo[] privatekeyinfos = null;
			// Plain keys claimed by friendly names, compared later against all plain keys to find
			// unnamed ones.
			Vector keyVector = new Vector();
			EncryptedPrivateKeyInfo[] encryptedprivatekeyinfos = null;
			// Shrouded keys claimed by friendly names, used the same way for the encrypted key
			// phase.
			Vector shroudedKeyVector = new Vector();
			Certificate[] certificates = null;
			// First certificate of every chain built in this load; these are also kept out of the
			// standalone certificate entries.
			Vector chainStartVector = new Vector();
			try {
				// Full lists of certificates and keys, whether named or not; the named vectors
				// above are subtracted from them.
				certificates = pfx.getCertificates(password);
				privatekeyinfos = pfx.getPrivateKeys(password);
				encryptedprivatekeyinfos = pfx.getShroudedKeys(password);
			} catch (Exception exception) {
				throw new IOException(strings[12] + exception.getMessage());
			}
			if (friendlyNames != null) {
				try {
					for (int i = 0; i < friendlyNames.length; i++) {
						// Each name may carry plain keys, shrouded keys and certificates; all are
						// recorded first, and then one entry is made for the name.
						PrivateKeyInfo[] namedKeyInfos = pfx.getPrivateKeysByFriendlyName(password, friendlyNames[i]);
						EncryptedPrivateKeyInfo[] namedEncryptedKeyInfos = pfx.getShroudedKeysByFriendlyName(password, friendlyNames[i]);
						Certificate[] namedCertificates = pfx.getCertificatesByFriendlyName(password, friendlyNames[i]);
						if (namedCertificates != null) {
							for (int j = 0; j < namedCertificates.length; j++)
								vector.add(namedCertificates[j]);
						}
						if (namedKeyInfos != null) {
							for (int j = 0; j < namedKeyInfos.length; j++)
								keyVector.add(namedKeyInfos[j]);
						}
						if (namedEncryptedKeyInfos != null) {
							for (int j = 0; j < namedEncryptedKeyInfos.length; j++)
								shroudedKeyVector.add(namedEncryptedKeyInfos[j]);
						}
						if (namedKeyInfos != null && namedKeyInfos.length != 0) {
							// Only the first key under a name becomes the entry; its chain is
							// searched among all certificates in the file, not only the named
							// ones.
							PrivateKey privatekey = namedKeyInfos[0];
							privatekey = rebuildPrivateKey(privatekey);
							Certificate[] chain = buildCertificateChain(privatekey, certificates);
							NamedKeyEntry entry = new NamedKeyEntry(this);
							if (chain != null) {
								entry.chain = chain.clone();
								chainStartVector.add(entry.chain[0]);
							}
							KeyProtector privatekeyprotector = new KeyProtector(password);
							entry.protectedKey = privatekeyprotector.protect(namedKeyInfos[0]);
							entries.put(friendlyNames[i].toLowerCase(), entry);
						} else if (namedEncryptedKeyInfos != null && namedEncryptedKeyInfos.length != 0) {
							// A shrouded key is decrypted with the same password that checked the
							// MAC.
							PrivateKeyInfo privatekeyinfo = new PrivateKeyInfo(namedEncryptedKeyInfos[0].decrypt(password));
							PrivateKey privatekey = rebuildPrivateKey(privatekeyinfo);
							Certificate[] chain = pfx.getCertificates(password);
							chain = buildCertificateChain(privatekey, chain);
							NamedKeyEntry entry = new NamedKeyEntry(this);
							if (chain != null) {
								entry.chain = chain.clone();
								chainStartVector.add(entry.chain[0]);
							}
							KeyProtector privatekeyprotector = new KeyProtector(password);
							entry.protectedKey = privatekeyprotector.protect(privatekey);
							entries.put(friendlyNames[i].toLowerCase(), entry);
						} else {
							// A name with no keys becomes a certificate entry holding the last
							// certificate listed under that name.
							Certificate[] certificateList = namedCertificates;
							if (certificateList != null && certificateList.length != 0) {
								NamedCertEntry entry = new NamedCertEntry(this);
								entry.certificate = certificateList[certificateList.length - 1];
								entries.put(friendlyNames[i].toLowerCase(), entry);
							}
						}
					}
				} catch (Exception exception) {
					throw new IOException(strings[15] + exception.getMessage());
				}
			}
			if (privatekeyinfos != null && privatekeyinfos.length != 0) {
				// With no named plain keys, every plain key gets an unnamed entry whose alias is
				// the leaf's serial number, subject and issuer joined together.
				if (keyVector.size() == 0) {
					for (int i = 0; i < privatekeyinfos.length; i++) {
						try {
							PrivateKey privatekey = privatekeyinfos[i];
							privatekey = rebuildPrivateKey(privatekey);
							// A key whose chain cannot be built is skipped, since the alias comes
							// from the chain's first certificate.
							Certificate[] chain = buildCertificateChain(privatekey, certificates);
							UnnamedKeyEntry entry = new UnnamedKeyEntry(this);
							if (chain != null) {
								entry.chain = chain.clone();
								chainStartVector.add(entry.chain[0]);
							} else
								continue;
							KeyProtector privatekeyprotector = new KeyProtector(password);
							entry.protectedKey = privatekeyprotector.protect(privatekeyinfos[i]);
							String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry.chain[0]).getSubjectDN().toString()
									+ ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
							entries.put(alias.toLowerCase(), entry);
						} catch (Exception exception) {
							// In this branch any failure aborts the whole load.
							throw new IOException(exception.getMessage());
						}
					}
				} else if (keyVector.size() < privatekeyinfos.length) {
					// Starts from all plain keys and removes one copy of each named key by
					// comparing encodings; the index jump to the end stops the inner loop after
					// the first match.
					Vector remaining = new Vector();
					for (int i = 0; i < privatekeyinfos.length; i++)
						remaining.add(privatekeyinfos[i]);
					Enumeration enumeration = keyVector.elements();
					while (enumeration.hasMoreElements()) {
						PrivateKey privatekey = (PrivateKey) enumeration.nextElement();
						for (int i = 0; i < remaining.size(); i++) {
							if (bytesEqual(privatekey.getEncoded(), ((PrivateKey) remaining.elementAt(i)).getEncoded())) {
								remaining.remove(i);
								i = remaining.size();
							}
						}
					}
					if (remaining.size() != 0) {
						for (int i = 0; i < remaining.size(); i++) {
							try {
								PrivateKey privatekey = (PrivateKey) remaining.elementAt(i);
								privatekey = rebuildPrivateKey(privatekey);
								Certificate[] chain = buildCertificateChain(privatekey, certificates);
								UnnamedKeyEntry entry = new UnnamedKeyEntry(this);
								if (chain != null) {
									entry.chain = chain.clone();
									chainStartVector.add(entry.chain[0]);
								} else
									continue;
								KeyProtector privatekeyprotector = new KeyProtector(password);
								entry.protectedKey = privatekeyprotector.protect(privatekey);
								String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString()
										+ ((X509Certificate) entry.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
								// Unlike the branch above, failures for these leftover keys are
								// ignored and that key is dropped.
								entries.put(alias.toLowerCase(), entry);
							} catch (Exception exception) {
								/* empty */
							}
						}
					}
				}
			}
			if (encryptedprivatekeyinfos != null && encryptedprivatekeyinfos.length != 0) {
				// Same logic as for plain keys, but the keys are decrypted first, and leftovers
				// are matched against named ones by comparing their encrypted encodings.
				if (shroudedKeyVector.size() == 0) {
					for (int i = 0; i < encryptedprivatekeyinfos.length; i++) {
						try {
							PrivateKeyInfo privatekeyinfo = new PrivateKeyInfo(encryptedprivatekeyinfos[i].decrypt(password));
							PrivateKey privatekey = rebuildPrivateKey(privatekeyinfo);
							Certificate[] chain = buildCertificateChain(privatekey, certificates);
							UnnamedKeyEntry entry = new UnnamedKeyEntry(this);
							if (chain != null) {
								entry.chain = chain.clone();
								chainStartVector.add(entry.chain[0]);
							} else
								continue;
							KeyProtector privatekeyprotector = new KeyProtector(password);
							entry.protectedKey = privatekeyprotector.protect(privatekeyinfo);
							String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString() + ((X509Certificate) entry.chain[0]).getSubjectDN().toString()
									+ ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
							entries.put(alias.toLowerCase(), entry);
						} catch (Exception exception) {
							throw new IOException(exception.getMessage());
						}
					}
				} else if (shroudedKeyVector.size() < encryptedprivatekeyinfos.length) {
					Vector remaining = new Vector();
					for (int i = 0; i < encryptedprivatekeyinfos.length; i++)
						remaining.add(encryptedprivatekeyinfos[i]);
					Enumeration enumeration = shroudedKeyVector.elements();
					while (enumeration.hasMoreElements()) {
						EncryptedPrivateKeyInfo encryptedprivatekeyinfo = (EncryptedPrivateKeyInfo) enumeration.nextElement();
						for (int i = 0; i < remaining.size(); i++) {
							// Matching compares whole EncryptedPrivateKeyInfo encodings, so the
							// same key encrypted twice counts as different.
							if (bytesEqual(encryptedprivatekeyinfo.encode(), ((EncryptedPrivateKeyInfo) remaining.elementAt(i)).encode())) {
								remaining.remove(i);
								i = remaining.size();
							}
						}
					}
					if (remaining.size() != 0) {
						for (int i = 0; i < remaining.size(); i++) {
							try {
								EncryptedPrivateKeyInfo encryptedprivatekeyinfo = (EncryptedPrivateKeyInfo) remaining.elementAt(i);
								PrivateKeyInfo privatekeyinfo = new PrivateKeyInfo(encryptedprivatekeyinfo.decrypt(password));
								PrivateKey privatekey = rebuildPrivateKey(privatekeyinfo);
								Certificate[] chain = buildCertificateChain(privatekey, certificates);
								UnnamedKeyEntry entry = new UnnamedKeyEntry(this);
								if (chain != null) {
									entry.chain = chain.clone();
									chainStartVector.add(entry.chain[0]);
								} else
									continue;
								KeyProtector privatekeyprotector = new KeyProtector(password);
								entry.protectedKey = privatekeyprotector.protect(privatekey);
								String alias = ((X509Certificate) entry.chain[0]).getSerialNumber().toString()
										+ ((X509Certificate) entry.chain[0]).getSubjectDN().toString() + ((X509Certificate) entry.chain[0]).getIssuerDN().toString();
								entries.put(alias.toLowerCase(), entry);
							} catch (Exception exception) {
								/* empty */
							}
						}
					}
				}
			}
			if (certificates != null && certificates.length != 0) {
				// If something was named or used as a chain start, only the remaining certificates
				// become entries; otherwise every certificate does.
				if (vector.size() != 0 || chainStartVector.size() != 0) {
					// When the named certificates are at least as many as all certificates,
					// nothing is left, and this phase adds no entries.
					if (vector.size() < certificates.length) {
						Vector remaining = new Vector();
						for (int i = 0; i < certificates.length; i++)
							remaining.add(certificates[i]);
						Enumeration enumeration = vector.elements();
						while (enumeration.hasMoreElements()) {
							Certificate certificate = (Certificate) enumeration.nextElement();
							for (int i = 0; i < remaining.size(); i++) {
								// A certificate is removed when the serial numbers match and the
								// full encodings are equal.
								if (((X509Certificate) certificate).getSerialNumber().compareTo(((X509Certificate) remaining.elementAt(i)).getSerialNumber()) == 0) {
									if (bytesEqual(certificate.getEncoded(), ((X509Certificate) remaining.elementAt(i)).getEncoded()))
										remaining.remove(i);
								}
							}
						}
						if (chainStartVector.size() != 0) {
							Enumeration chainStarts = chainStartVector.elements();
							while (chainStarts.hasMoreElements()) {
								Certificate certificate = (Certificate) chainStarts.nextElement();
								for (int i = 0; i < remaining.size(); i++) {
									if (((X509Certificate) certificate).getSerialNumber().compareTo(((X509Certificate) remaining.elementAt(i)).getSerialNumber()) == 0) {
										if (bytesEqual(certificate.getEncoded(), ((X509Certificate) remaining.elementAt(i)).getEncoded()))
											remaining.remove(i);
									}
								}
							}
						}
						if (remaining.size() != 0) {
							for (int i = 0; i < remaining.size(); i++) {
								UnnamedCertEntry entry = new UnnamedCertEntry(this);
								entry.certificate = (Certificate) remaining.elementAt(i);
								// Leftover certificates here are keyed by serial number plus
								// issuer only, so two entries with the same pair end up as one.
								String alias = ((X509Certificate) entry.certificate).getSerialNumber().toString() + ((X509Certificate) entry.certificate).getIssuerDN().toString();
								entries.put(alias.toLowerCase(), entry);
							}
						}
					}
				} else {
					for (int i = 0; i < certificates.length; i++) {
						try {
							UnnamedCertEntry entry = new UnnamedCertEntry(this);
							entry.certificate = certificates[i];
							// In this branch the alias also includes the subject, matching the
							// format used for unnamed key entries.
							String alias = ((X509Certificate) entry.certificate).getSerialNumber().toString() + ((X509Certificate) entry.certificate).getSubjectDN().toString()
									+ ((X509Certificate) entry.certificate).getIssuerDN().toString();
							entries.put(alias.toLowerCase(), entry);
						} catch (Exception exception) {
							throw new IOException(exception.getMessage());
						}
					}
				}
			}
		}
	}

	/**
	 * Round-trips the key through its PKCS#8 encoding and a KeyFactory from this provider, so the
	 * result is this provider's key class for the same algorithm.
	 */
	private PrivateKey rebuildPrivateKey(PrivateKey privatekey) throws Exception {
		PKCS8EncodedKeySpec pkcs8encodedkeyspec = new PKCS8EncodedKeySpec(privatekey.getEncoded());
		privatekey = KeyFactory.getInstance(privatekey.getAlgorithm(), IBMJCE.getInstance()).generatePrivate(pkcs8encodedkeyspec);
		return privatekey;
	}

	/**
	 * Compares lengths, then each byte; a null array throws instead of returning false.
	 */
	private boolean bytesEqual(byte[] first, byte[] second) {
		if (first.length != second.length)
			return false;
		for (int i = 0; i < first.length; i++) {
			if (first[i] != second[i])
				return false;
		}
		return true;
	}

	/**
	 * Finds the certificate whose public key verifies a trial signature made with the private key,
	 * then extends it toward a self-issued root by matching each issuer name to a subject in the
	 * same array; returns null when no certificate matches.
	 */
	private Certificate[] buildCertificateChain(PrivateKey privatekey, Certificate[] certificates) throws Exception {
		Signature signature = null;
		boolean bool = false;
		int i = 0;
		Certificate certificate = null;
		String algorithm = privatekey.getAlgorithm();
		// find the certificate whose public key verifies a signature made with the private key
		while (!bool && i < certificates.length) {
			// The signature algorithm depends on the key algorithm; two table entries map to the
			// same signature algorithm, and a key algorithm matching none of them leaves signature
			// null, so every attempt fails inside the try.
			if (algorithm.equalsIgnoreCase(strings[6]))
				signature = Signature.getInstance(strings[0], IBMJCE.getInstance());
			else if (algorithm.equalsIgnoreCase(strings[1]))
				signature = Signature.getInstance(strings[0], IBMJCE.getInstance());
			else if (algorithm.equalsIgnoreCase(strings[4]))
				signature = Signature.getInstance(strings[3], IBMJCE.getInstance());
			else if (algorithm.equalsIgnoreCase(strings[2]))
				signature = Signature.getInstance(strings[5], IBMJCE.getInstance());
			try {
				signature.initSign(privatekey);
				// Sign-then-verify over fixed data proves that the key pair matches without
				// comparing key encodings.
				signature.update(signatureData);
				byte[] signed = signature.sign();
				signature.initVerify(certificates[i].getPublicKey());
				signature.update(signatureData);
				// Scanning stops at the first matching certificate, so if several share the public
				// key, the earliest in the array is used.
				if (signature.verify(signed)) {
					bool = true;
					certificate = certificates[i];
				}
			} catch (Exception exception) {
				/* empty */
			}
			i++;
		}
		if (!bool)
			return null;
		try {
			// A certificate that verifies with its own public key is self-signed and forms a
			// one-element chain.
			certificate.verify(certificate.getPublicKey());
			return new Certificate[] { certificate };
		} catch (Exception exception) {
			boolean chainComplete = false;
			i = 0;
			Certificate current = certificate;
			Vector vector = new Vector();
			vector.addElement(certificate);
			// Chain building walks issuer names: each step looks for a certificate whose subject
			// equals the current issuer.
			Principal principal = ((X509Certificate) current).getIssuerDN();
			while (!chainComplete && i < certificates.length) {
				Principal subject = ((X509Certificate) certificates[i]).getSubjectDN();
				if (subject.equals(principal)) {
					// If a certificate is already in the chain, the walk stops, which ends loops
					// between certificates that name each other.
					if (!vector.isEmpty() && vector.contains(certificates[i]))
						break;
					vector.addElement(certificates[i]);
					principal = ((X509Certificate) certificates[i]).getIssuerDN();
					// A certificate whose subject equals its own issuer is treated as the root,
					// which ends the chain.
					if (subject.equals(principal))
						chainComplete = true;
					// Setting i to -1 restarts the scan at index 0 after the increment; e.g. leaf
					// L issued by B, and B by self-issued R, yields [L, B, R] even if R comes
					// before B in the array.
					i = -1;
				}
				i++;
			}
			// If no issuer is found, the chain stays partial and ends at the last certificate
			// found.
			Certificate[] chain = new Certificate[vector.size()];
			for (i = 0; i < chain.length; i++)
				chain[i] = (Certificate) vector.elementAt(i);
			vector.removeAllElements();
			return chain;
		}
	}

	/**
	 * Requires each certificate's issuer to equal the next certificate's subject, then rejects
	 * duplicates by comparing the set size with the array length; for example, [A, B, A] fails on
	 * size even if the names link.
	 */
	private boolean isChainConsistent(Certificate[] certificates) {
		for (int i = 0; i < certificates.length - 1; i++) {
			X500Principal x500principal = ((X509Certificate) certificates[i]).getIssuerX500Principal();
			X500Principal subjectPrincipal = ((X509Certificate) certificates[i + 1]).getSubjectX500Principal();
			if (!x500principal.equals(subjectPrincipal)) {
				return false;
			}
		}
		Set set = new HashSet(Arrays.asList(certificates));
		return set.size() == certificates.length;
	}
}
