/*
 * Stand-in for the maker's PKCS#12 file (outside code): the PFX structure, its safe bags,
 * their encryption and the integrity MAC are handled by Bouncy Castle.
 */
package com.ibm.security.pkcs12;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import com.ibm.security.pkcs8.EncryptedPrivateKeyInfo;
import com.ibm.security.pkcs8.PrivateKeyInfo;

public class PFX {

	private static final BouncyCastleProvider BC = new BouncyCastleProvider();

	private final List<PrivateKey> keys = new ArrayList<>();
	private final List<Certificate> certificates = new ArrayList<>();
	private final List<String[]> names = new ArrayList<>();
	private final List<byte[]> keyIds = new ArrayList<>();
	private PKCS12PfxPdu pdu;

	public PFX() {
	}

	public PFX(byte[] encoded) throws IOException {
		try {
			pdu = new PKCS12PfxPdu(encoded);
		} catch (RuntimeException e) {
			throw new IOException("not a PKCS#12 file", e);
		}
	}

	public void addPrivateKey(PrivateKey key, String friendlyName, byte[] localKeyId) {
		keys.add(key);
		names.add(new String[] { "key", friendlyName });
		keyIds.add(localKeyId);
	}

	public void addCertificate(Certificate certificate, String friendlyName, byte[] localKeyId) {
		certificates.add(certificate);
		names.add(new String[] { "cert", friendlyName });
		keyIds.add(localKeyId);
	}

	/** Builds the PFX: each key shrouded with the PBE algorithm named by its OID, all under a SHA-256 MAC. */
	public void protect(String algorithm, char[] password) throws Exception {
		OutputEncryptor encryptor = new JcePKCSPBEOutputEncryptorBuilder(new ASN1ObjectIdentifier(algorithm))
				.setProvider(BC).build(password);
		PKCS12PfxPduBuilder builder = new PKCS12PfxPduBuilder();
		int keyIndex = 0;
		int certIndex = 0;
		for (int i = 0; i < names.size(); i++) {
			PKCS12SafeBagBuilder bag;
			if (names.get(i)[0].equals("key")) {
				bag = new PKCS12SafeBagBuilder(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(
						keys.get(keyIndex++).getEncoded()), encryptor);
			} else {
				bag = new PKCS12SafeBagBuilder(new X509CertificateHolder(certificates.get(certIndex++).getEncoded()));
			}
			if (names.get(i)[1] != null) {
				bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_friendlyName, new DERBMPString(names.get(i)[1]));
			}
			bag.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, new DEROctetString(keyIds.get(i)));
			builder.addData(bag.build());
		}
		pdu = builder.build(new JcePKCS12MacCalculatorBuilder(NISTObjectIdentifiers.id_sha256).setProvider(BC), password);
	}

	public void encode(OutputStream out) throws IOException {
		out.write(pdu.getEncoded(ASN1Encoding.DER));
	}

	public boolean verifyMac(char[] password) throws IOException {
		try {
			return !pdu.hasMac() || pdu.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password);
		} catch (PKCSException e) {
			throw new IOException("cannot check the MAC: " + e.getMessage(), e);
		}
	}

	public String[] getFriendlyNames(char[] password) throws Exception {
		Set<String> found = new LinkedHashSet<>();
		for (PKCS12SafeBag bag : bags(password, null)) {
			String name = friendlyName(bag);
			if (name != null) {
				found.add(name);
			}
		}
		return found.toArray(new String[0]);
	}

	public Certificate[] getCertificates(char[] password) throws Exception {
		return getCertificatesByFriendlyName(password, null);
	}

	public PrivateKeyInfo[] getPrivateKeys(char[] password) throws Exception {
		return getPrivateKeysByFriendlyName(password, null);
	}

	public EncryptedPrivateKeyInfo[] getShroudedKeys(char[] password) throws Exception {
		return getShroudedKeysByFriendlyName(password, null);
	}

	public Certificate[] getCertificatesByFriendlyName(char[] password, String friendlyName) throws Exception {
		List<Certificate> found = new ArrayList<>();
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		for (PKCS12SafeBag bag : bags(password, friendlyName)) {
			if (bag.getType().equals(PKCSObjectIdentifiers.certBag)) {
				byte[] encoded = ((X509CertificateHolder) bag.getBagValue()).getEncoded();
				found.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(encoded)));
			}
		}
		return found.toArray(new Certificate[0]);
	}

	public PrivateKeyInfo[] getPrivateKeysByFriendlyName(char[] password, String friendlyName) throws Exception {
		List<PrivateKeyInfo> found = new ArrayList<>();
		for (PKCS12SafeBag bag : bags(password, friendlyName)) {
			if (bag.getType().equals(PKCSObjectIdentifiers.keyBag)) {
				found.add(new PrivateKeyInfo(((ASN1Encodable) bag.getBagValue()).toASN1Primitive().getEncoded(ASN1Encoding.DER)));
			}
		}
		return found.toArray(new PrivateKeyInfo[0]);
	}

	public EncryptedPrivateKeyInfo[] getShroudedKeysByFriendlyName(char[] password, String friendlyName) throws Exception {
		List<EncryptedPrivateKeyInfo> found = new ArrayList<>();
		for (PKCS12SafeBag bag : bags(password, friendlyName)) {
			if (bag.getType().equals(PKCSObjectIdentifiers.pkcs8ShroudedKeyBag)) {
				found.add(new EncryptedPrivateKeyInfo(
						((org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo) bag.getBagValue()).getEncoded()));
			}
		}
		return found.toArray(new EncryptedPrivateKeyInfo[0]);
	}

	/** The safe bags of the PFX, decrypting encrypted contents with the password; all bags when friendlyName is null. */
	private List<PKCS12SafeBag> bags(char[] password, String friendlyName) throws Exception {
		List<PKCS12SafeBag> found = new ArrayList<>();
		for (ContentInfo content : pdu.getContentInfos()) {
			PKCS12SafeBagFactory factory = content.getContentType().equals(PKCSObjectIdentifiers.encryptedData)
					? new PKCS12SafeBagFactory(content,
							new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
					: new PKCS12SafeBagFactory(content);
			for (PKCS12SafeBag bag : factory.getSafeBags()) {
				if (friendlyName == null || friendlyName.equals(friendlyName(bag))) {
					found.add(bag);
				}
			}
		}
		return found;
	}

	private static String friendlyName(PKCS12SafeBag bag) {
		for (org.bouncycastle.asn1.pkcs.Attribute attribute : bag.getAttributes()) {
			if (attribute.getAttrType().equals(PKCSObjectIdentifiers.pkcs_9_at_friendlyName)) {
				return DERBMPString.getInstance(attribute.getAttrValues().getObjectAt(0)).getString();
			}
		}
		return null;
	}
}
