package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ICCException;
import com.ibm.crypto.plus.provider.icc.PBKDF;
import com.ibm.security.util.DerOutputStream;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;

/**
 * This class represents a PKCS#5 derived key which can be used to implement
 *  an implementation of password based encryption (PBE).
 *  <p>
 * Derivation of the key can be done in 2 ways.<br>
 *  1. The value of the encryption function is one of the known 
 *     PKCS#5 v1.5 functions, then the PKCS#5 v1.5 key derivation is applied.
 *  2. Otherwise, the PKCS#5 v2.0 key derivation is applied.
 */
class PKCS5DerivedKey implements SecretKey {

	private IBMJCEPlusProvider provider = null;
    private byte[] key;
    private byte[] pwd;
    private byte[] salt;
    private int iCount;
    private int keyLen;
    private String encrFunction;
    static final long serialVersionUID = 463050993315590179L;
    private static final String[] strings;

 
/**
 * Creates the key from the given PKCS5DerivedKeySpec.
 * 
 * @param ps The actual parameters defined by PKCS#5 (v1.5 or v2.0).
 * @exception InvalidKeySpecException Case of a bad PKCS5DerivedKeySpec.
 * @exception ICCException if underlying ICC error occurred
 */
public PKCS5DerivedKey(IBMJCEPlusProvider provider, PKCS5DerivedKeySpec ps) throws
    InvalidKeySpecException, ICCException 
{
	this.provider = provider;
    char[] pass = ps.getPassword();
    // the password characters are encoded as UTF-8
    ByteBuffer utf8 = StandardCharsets.UTF_8.encode(CharBuffer.wrap(pass));
    pwd = new byte[utf8.remaining()];
    utf8.get(pwd);
    Arrays.fill(utf8.array(), (byte) 0);
    Arrays.fill(pass, ' ');
    // Copy rest of member data
    salt = ps.getSalt();
    iCount = ps.getIterationCount();
    keyLen = ps.getKeyLength();
    encrFunction = ps.getEncryptionFunction();

    if (encrFunction.equals(strings[2]) || encrFunction.equals(strings[1]) || 
        encrFunction.equals(strings[3])) {
        key = deriveWithPbkdf1();
    } else {
        key = deriveWithPbkdf2();
    }
    if (key == null)
        throw new InvalidKeySpecException(strings[4]);

}

/*
 * Function to create a PKCS#5 v1.5 key.
 */
private byte[] deriveWithPbkdf1() throws ICCException 
{
    PKCS5DerivedKeySpec ps = createSpec();
    return PBKDF.deriveKeyPBKDF1(provider.getICCContext(), ps);
}

/*
 * Function to create a PKCS#5 v2.0 key.
 */
private byte[] deriveWithPbkdf2() throws InvalidKeySpecException, ICCException 
{
    return PBKDF.deriveKeyPBKDF2(provider.getICCContext(),
        getEncryptionFunction(), pwd, salt, iCount, keyLen*8);
}

/**
 * Calls fill on the key and password byte[].
 */
protected void finalize() throws Throwable {

    try {
        synchronized (this) {
            if (key !=null) {
                Arrays.fill(key, (byte) 0);
                key = null;
            }
            if (pwd !=null) {
                Arrays.fill(pwd, (byte) 0);
                pwd = null;
            }
        }

    } finally {
        super.finalize();
    }
}

/**
 * This method is used to export the contents of the key. It will return 
 * the DER-encoded sequence containing the following elements, in order:
 * derivedKey    PDA-key, an OCTET STRING.
 * password      the actual password, an OCTET STRING.
 * salt          Salt, an OCTET STRING.
 * iterCount     Iteration count, an integer.
 * keyLength     length to generate, an integer.
 * encrFunction  Encryption function defined by PKCS#5.
 *
 * @return DER-encoded key as a byte[] of the derived PDA-key.
 * <br>null can be returned if we encounter an error writing to the 
 * DER-bit buffers when assembling the information to be output.
 */
public synchronized byte[] getEncodedKey() {
    DerOutputStream encodedKey = new DerOutputStream();
    try {
        encodedKey.putOctetString(key); //this is the derived PDA_key
        encodedKey.putOctetString(pwd); //The actual password
        encodedKey.putOctetString(salt);//The salt
        encodedKey.putInteger(BigInteger.valueOf(iCount)); //Iteration count
        encodedKey.putInteger(BigInteger.valueOf(keyLen)); //Key length
        encodedKey.putPrintableString(encrFunction); //encryption function
    } catch (IOException e) {
        return null;
    }
    return encodedKey.toByteArray();
}
/**
 * Returns null; algorithm does not apply to a PBE key.
 * @return the algorithm which in this case is null.
 */
public String getAlgorithm() {
    return null;
}
/**
 * Returns encryption function used when generating the key.
 * @return the print string denoting the encryption function.
 */
public String getEncryptionFunction() {
    return new String(encrFunction);
}
/**
 * Returns a copy of the derived key bytes.
 * @return the derived key bytes.
 */
public synchronized byte[] getEncoded() {
    return key.clone();
}
/**
 * Returns the format name of the key. 
 * @return the format name.
 */
public String getFormat() {
    return strings[0];
}
/**
 * Returns a hashcode value for the PDA-key object.
 * The hashcode combines weighted sums of the derived key and salt bytes 
 * with the iteration count, key length and encryption function.
 * @return The hash code for this PDA key.
 */
public int hashCode() {
    int xor = 0;
    for (int i = 1; i < key.length; i++) {
        xor += key[i] * i;
    }
    for (int i = 1; i < salt.length; i++) {
        xor += salt[i] * i;
    }
    xor = xor ^ iCount;
    xor = xor ^ keyLen;
    xor = xor ^ getEncryptionFunction().toLowerCase().hashCode();
    return xor;
}
/**
 * Compares this PDA-derived key with an object passed to the method.
 * @param s the SecretKey to be compared with.
 * @return true if they represent the same; false if they don't.
 */
public boolean equals(Object s) {

   if (s == this)
       return true;

   if  (!(s instanceof SecretKey))
      return false;

   byte[] b = ((SecretKey) s).getEncoded();
   boolean answer = MessageDigest.isEqual(getEncoded(), b);
   Arrays.fill(b, (byte) 0);
   return answer;
}

/*
 * Create the PKCS5DerivedKeySpec
 */
private PKCS5DerivedKeySpec createSpec(){
    char [] cpwd = new char[pwd.length];

    for (int i =0; i < cpwd.length; i++){
        cpwd[i] = (char) pwd[i];
    }
    return new PKCS5DerivedKeySpec(cpwd, salt, iCount, keyLen*8, encrFunction);
}

static {
String strarr[] = new String[5];
{
    int m=-1;
    for (String s="";;)
    {
        char[] ca = s.toCharArray();
        int k=ca.length;
        for (int i=0; i < k; i++)
            ca[i]^="'NTp8".charAt(i % 5);
        s = new String(ca).intern();
        switch(m)
        {
        default:
            strarr[0]=s;
            s="";
            m=0;
            continue;
        case 0:
            strarr[1]=s;
            s="";
            m=1;
            continue;
        case 1:
            strarr[2]=s;
            s="";
            m=2;
            continue;
        case 2:
            strarr[3]=s;
            s="";
            m=3;
            continue;
        case 3:
            strarr[4]=s;
            break;
        }
        break;
    }
}
strings = strarr;
}

}
