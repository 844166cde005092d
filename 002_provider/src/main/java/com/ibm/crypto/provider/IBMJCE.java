/*
 * Registers each service as a "Type.Algorithm" key mapped to a class name, which the JCA framework
 * instantiates by reflection when a service is requested. One instance is built when the class
 * loads and is returned by getInstance.
 */
package com.ibm.crypto.provider;

import java.security.CodeSource;
import java.security.Provider;

/**
 * The provider: registers each service of this package that can be instantiated.
 */
public final class IBMJCE extends Provider
{
	static final long serialVersionUID = 1L;

	private static final IBMJCE INSTANCE = new IBMJCE();

	private IBMJCE()
	{
		super("CryptoProvider", "1.0", "JCA provider: DSA, ECDSA and RSA signatures, DES, key generators, PKCS#12 key store");
		put("Signature.SHA1withDSA", SHA1withDSA.class.getName());
		put("Signature.SHA256withDSA", SHA256withDSA.class.getName());
		put("Signature.SHA1withECDSA", SHA1withECDSA.class.getName());
		put("Signature.SHA256withECDSA", SHA256withECDSA.class.getName());
		put("Signature.DatawithRSA", DatawithRSA.class.getName());
		put("KeyFactory.DSA", DSAKeyFactory.class.getName());
		put("KeyGenerator.AES", AESKeyGenerator.class.getName());
		put("KeyGenerator.DES", DESKeyGenerator.class.getName());
		put("SecretKeyFactory.PKCS5Key", PKCS5KeyFactory.class.getName());
		// The five PBEWithHmac names map to the nested classes of PBMAC1Core, each an HmacCore
		// with its own digest names and block length.
		put("Mac.PBEWithHmacSHA1", PBMAC1Core.HmacSHA1.class.getName());
		put("Mac.PBEWithHmacSHA224", PBMAC1Core.HmacSHA224.class.getName());
		put("Mac.PBEWithHmacSHA256", PBMAC1Core.HmacSHA256.class.getName());
		put("Mac.PBEWithHmacSHA384", PBMAC1Core.HmacSHA384.class.getName());
		put("Mac.PBEWithHmacSHA512", PBMAC1Core.HmacSHA512.class.getName());
		put("Cipher.DES", DCNP.class.getName());
		put("KeyStore.PKCS12", PKCS12KeyStoreS.class.getName());
	}

	public static IBMJCE getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Answers whether the class comes from this provider's own code source.
	 */
	public static boolean isClassAuthorized(Class clazz)
	{
		CodeSource own = IBMJCE.class.getProtectionDomain().getCodeSource();
		// A class counts as this provider's only when both code sources exist and are equal. A
		// null class, or a class whose protection domain has no code source, gives false.
		return own != null && clazz != null && own.equals(clazz.getProtectionDomain().getCodeSource());
	}
}
