/*
 * Loads a native library while the class initializes and declares the native methods whose bodies
 * that library supplies. The static initializer decodes the text table and the library name, sets
 * ready, then runs LoadLibraryAction with privileges. That action records the OS name,
 * architecture and vendor and calls loadLibrary, which builds a file name under installDir from
 * those values and loads it through tryLoad. Later, checkContext compares an ICCContext's install
 * path and version with the install directory and a version file. The ready flag decides whether a
 * missing library, a path mismatch or a version mismatch throws or is let pass.
 */
package com.ibm.crypto.plus.provider.icc;

import com.ibm.misc.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.AccessController;
import java.security.ProviderException;

final class NativeInterface
{

	private static final boolean TRACE_ON = true;
	private static final boolean TRACE_OFF = false;
	/**
	 * Set once in the static initializer from Debug.getInstance; when it is non-null, the error
	 * messages built in loadLibrary and checkInstallPath include the OS and architecture, or the
	 * resolved path, instead of a short fixed text.
	 */
	private static Debug debug;
	/**
	 * Base name decoded once in the static initializer and handed to loadLibrary, which wraps it
	 * in a platform-specific prefix and suffix taken from the strings table.
	 */
	private static final String libName;
	/**
	 * True after the static initializer; only the loadLibrary branch for one OS name turns it off.
	 * While false, both checks return at once and a missing or failed library load returns quietly
	 * instead of throwing.
	 */
	private static boolean ready;
	/**
	 * Filled by LoadLibraryAction from system properties before loadLibrary runs; installDir and
	 * loadLibrary both read it, so it must be set before either is called.
	 */
	private static String osName;
	private static String osArch;
	/**
	 * Decoded text table with 71 entries, indexes 0 to 70; each index has a fixed role given only
	 * by where it is used, so reordering entries changes file names, property keys and messages.
	 */
	private static final String strings[];
	/**
	 * Optional vendor value; installDir tests it for null before comparing, so a missing property
	 * simply keeps the default home property.
	 */
	private static String vendor = null;

	public static String getOsName()
	{
		return osName;
	}

	public static String getOsArch()
	{
		return osArch;
	}

	/**
	 * Returns the directory that holds the native library and the version files, and the base that
	 * checkInstallPath measures against.
	 */
	static String installDir()
	{
		String javaHome = System.getProperty(strings[63]);
		// When the vendor matches the table entry, the home directory comes from a second
		// property; otherwise the first property is kept.
		if(null != vendor && vendor.equals(strings[64]))
			javaHome = System.getProperty(strings[68]);
		String dir = null;
		// One OS name adds a subdirectory taken from another system property; every other OS uses
		// two fixed path segments from the table.
		if(osName.equals(strings[65]))
			dir = javaHome + File.separator + strings[66] + File.separator + System.getProperty(strings[69]);
		else
			dir = javaHome + File.separator + strings[70] + File.separator + strings[67];
		return dir;
	}

	/**
	 * Picks the library file for the current OS and architecture; passing false for modernVersion
	 * forces the first file-name pattern of each OS group, whatever the architecture.
	 */
	static void loadLibrary(String description, boolean modernVersion)
	{
		String installDir = installDir();
		File fullName = null;
		// The OS groups are tried in order: a name prefix match first, then exact names. Inside a
		// group the architecture selects the prefix and suffix that surround description.
		if(osName.startsWith(strings[26]))
			if(osArch.equals(strings[11]) || !modernVersion)
				fullName = new File(installDir, description + strings[30]);
			else
				fullName = new File(installDir, description + strings[50]);
		else
		if(osName.equals(strings[58]))
			if(osArch.equals(strings[23]) || !modernVersion)
			{
				// Legacy pattern for this OS, used for one architecture or whenever modernVersion
				// is false.
				fullName = new File(installDir, strings[55] + description + strings[37]);
			} else
			{
				// Each architecture maps to its own prefix and suffix; an architecture matching
				// none of these leaves fullName null, which throws below while ready is true.
				if(osArch.equals(strings[18]) || osArch.equals(strings[15]))
					fullName = new File(installDir, strings[36] + description + strings[54]);
				else
				if(osArch.equals(strings[24]))
					fullName = new File(installDir, strings[52] + description + strings[39]);
				else
				if(osArch.equals(strings[42]))
					fullName = new File(installDir, strings[17] + description + strings[31]);
				else
				if(osArch.equals(strings[59]))
					fullName = new File(installDir, strings[27] + description + strings[38]);
				else
				if(osArch.equals(strings[44]))
					fullName = new File(installDir, strings[48] + description + strings[51]);
				else
				if(osArch.equals(strings[40]))
					fullName = new File(installDir, strings[12] + description + strings[34]);
			}
		else
		if(osName.equals(strings[19]) || osName.equals(strings[32]))
		{
			// Two OS names share this group; a second architecture that does not match leaves
			// fullName null.
			if(osArch.equals(strings[45]) || !modernVersion)
				fullName = new File(installDir, strings[41] + description + strings[28]);
			else
			if(osArch.equals(strings[33]))
				fullName = new File(installDir, strings[49] + description + strings[20]);
		} else
		if(osName.equals(strings[21]))
		{
			// For this OS the library is treated as optional: clearing ready makes both a missing
			// match and a failed load return silently, and it also turns off the later
			// checkContext checks.
			ready = false;
			if(osArch.equals(strings[53]))
				fullName = new File(installDir, strings[56] + description + strings[46]);
		} else
		if(osName.equals(strings[10]))
			if(osArch.equals(strings[14]) || !modernVersion)
				fullName = new File(installDir, strings[16] + description + strings[47]);
			else
				fullName = new File(installDir, strings[25] + description + strings[13]);
		// No pattern matched this platform: fail only while ready is still true.
		if(fullName == null)
		{
			if(ready)
				throw new ProviderException(strings[35] + osName + strings[29] + osArch);
			else
				return;
		} else
		{
			// tryLoad reports any failure as false rather than throwing, so the decision to throw
			// stays here and follows ready.
			boolean ok = tryLoad(fullName);
			if(!ok && ready)
			{
				String txt = strings[22];
				// With debug enabled the message names the OS and architecture; otherwise a fixed
				// text is used.
				if(null != debug)
					txt = strings[57] + osName + strings[43] + osArch;
				throw new ProviderException(txt);
			} else
			{
				return;
			}
		}
	}

	/**
	 * Returns false when the file does not exist or System.load throws anything at all, including
	 * UnsatisfiedLinkError. The absolute path is used because System.load accepts only absolute
	 * names.
	 */
	private static boolean tryLoad(File fullName)
	{
		boolean ok = true;
		String path = fullName.getAbsolutePath();
		if(fullName.exists())
			try
			{
				System.load(path);
			}
			catch(Throwable t)
			{
				ok = false;
			}
		else
			ok = false;
		return ok;
	}

	/**
	 * Requires the context's reported install path to lie inside installDir. Both paths are made
	 * canonical first, so symbolic links and dot segments cannot make a matching path look
	 * different.
	 */
	static void checkInstallPath(ICCContext ctx)
		throws ProviderException, ICCException
	{
		if(!ready)
			return;
		try
		{
			String javaHome = installDir();
			String jDir = (new File(javaHome)).getCanonicalPath();
			String cDir = (new File(ctx.getICCInstallPath())).getCanonicalPath();
			// Plain string prefix test: with jDir "/a/b", a cDir of "/a/b/c" passes and "/a/x"
			// throws.
			if(!cDir.startsWith(jDir))
			{
				String txt = strings[2];
				if(null != debug)
					txt = strings[0] + cDir;
				throw new ProviderException(txt);
			}
		}
		catch(IOException e)
		{
			// An IOException from either getCanonicalPath call is turned into a ProviderException
			// that keeps the cause.
			throw new ProviderException(strings[1], e);
		}
	}

	/**
	 * Compares the version recorded in the version file with the one the context reports; a
	 * missing or unreadable file is an error of its own, before any comparison.
	 */
	static void checkVersion(ICCContext ctx)
		throws ProviderException, ICCException
	{
		if(!ready)
			return;
		String iccVersion = readVersion(ctx);
		String jceVersion = ctx.getICCVersion();
		if(iccVersion == null)
			throw new ProviderException(strings[60]);
		// Exact string equality after trimming in readVersion; the message carries both values.
		if(!iccVersion.equals(jceVersion))
			throw new ProviderException(strings[61] + iccVersion + strings[62] + jceVersion);
		else
			return;
	}

	/**
	 * Returns the text after a key on the first matching line of a version file, or null when the
	 * file is missing, cannot be read, or has no such line.
	 */
	private static String readVersion(ICCContext ctx)
	{
		String javaHome = installDir();
		String fullName = null;
		// The FIPS state of the context chooses which of two files under installDir is read.
		if(ctx.isFIPS())
			fullName = javaHome + File.separator + "" + File.separator + strings[8] + File.separator + strings[3] + File.separator + strings[9];
		else
			fullName = javaHome + File.separator + "" + File.separator + strings[5] + File.separator + strings[6] + File.separator + strings[4];
		BufferedReader r = null;
		try
		{
			String key = strings[7];
			r = new BufferedReader(new FileReader(fullName));
			String line;
			// Only the first line that begins with the key counts. For a key k and the line k
			// followed by " 1.2 ", the result is "1.2".
			while((line = r.readLine()) != null) 
				if(line.startsWith(key))
				{
					return line.substring(key.length()).trim();
				}
		}
		catch(Exception exception) { }
		finally
		{
			// Closing runs on every path, the early return included, and close errors are ignored
			// so they cannot hide the result.
			if(r != null)
				try
				{
					r.close();
				}
				catch(Exception exception1) { }
		}
		return null;
	}

	/**
	 * Like every native declaration below, this has no Java body; a call made before loadLibrary
	 * has loaded the library fails with UnsatisfiedLinkError.
	 */
	public static native String getLibraryBuildDate();

	public static native long initializeICC(boolean flag)
		throws ICCException;

	public static native String CTX_getValue(long l, int i)
		throws ICCException;

	/**
	 * Takes a ByteBuffer and returns a long; what the value means is defined by the native side.
	 */
	static native long getByteBufferPointer(ByteBuffer bytebuffer);

	public static native void RAND_nextBytes(long l, byte abyte0[])
		throws ICCException;

	public static native void RAND_setSeed(long l, byte abyte0[])
		throws ICCException;

	public static native void RAND_generateSeed(long l, byte abyte0[])
		throws ICCException;

	public static native long EXTRAND_create(long l, String s)
		throws ICCException;

	public static native void EXTRAND_nextBytes(long l1, long l2, byte abyte0[])
		throws ICCException;

	public static native void EXTRAND_setSeed(long l1, long l2, byte abyte0[])
		throws ICCException;

	public static native void EXTRAND_delete(long l1, long l2)
		throws ICCException;

	/**
	 * Cipher calls take two long values first; the update and final calls pass an input array with
	 * offset and length, an output array with offset, and a buffered flag.
	 */
	public static native long CIPHER_create(long l, String s)
		throws ICCException;

	public static native void CIPHER_init(long l1, long l2, int i, int j, byte abyte0[], 
			byte abyte1[])
		throws ICCException;

	public static native void CIPHER_clean(long l1, long l2)
		throws ICCException;

	public static native void CIPHER_setPadding(long l1, long l2, int padLength)
		throws ICCException;

	public static native int CIPHER_getBlockSize(long l1, long l2);

	public static native int CIPHER_getKeyLength(long l1, long l2);

	public static native int CIPHER_getIVLength(long l1, long l2);

	public static native int CIPHER_getOID(long l1, long l2);

	public static native int CIPHER_encryptUpdate(long l1, long l2, byte abyte0[], int k, int inlen, 
			byte abyte1[], int m, boolean buffered)
		throws ICCException;

	public static native int CIPHER_decryptUpdate(long l1, long l2, byte abyte0[], int k, int inlen, 
			byte abyte1[], int m, boolean buffered)
		throws ICCException;

	public static native int CIPHER_encryptFinal(long l1, long l2, byte abyte0[], int di, int dl, 
			byte abyte1[], int oo, boolean buffered)
		throws ICCException;

	public static native int CIPHER_decryptFinal(long l1, long l2, byte abyte0[], int di, int dl, 
			byte abyte1[], int oo, boolean buffered)
		throws ICCException;

	public static native long checkHardwareSupport(long l);

	public static native void CIPHER_delete(long l1, long l2)
		throws ICCException;

	/**
	 * Takes two arrays with offsets and plain ints and longs and no ICCException clause, so any
	 * failure must come back through the int result.
	 */
	public static native int z_kmc_native(byte abyte0[], int i, byte abyte1[], int j, long l, int method, int length);

	/**
	 * Unlike CIPHER, these update calls have no buffered flag, and the final calls take an extra
	 * byte array after the output offset.
	 */
	public static native long POLY1305CIPHER_create(long l, String s)
		throws ICCException;

	public static native void POLY1305CIPHER_init(long l1, long l2, int i, byte ca[], byte bb2[])
		throws ICCException;

	public static native void POLY1305CIPHER_clean(long l1, long l2)
		throws ICCException;

	public static native void POLY1305CIPHER_setPadding(long l1, long l2, int padLength)
		throws ICCException;

	public static native int POLY1305CIPHER_getBlockSize(long l1, long l2);

	public static native int POLY1305CIPHER_getKeyLength(long l1, long l2);

	public static native int POLY1305CIPHER_getIVLength(long l1, long l2);

	public static native int POLY1305CIPHER_getOID(long l1, long l2);

	public static native int POLY1305CIPHER_encryptUpdate(long l1, long l2, byte abyte0[], int k, int inlen, 
			byte abyte1[], int m)
		throws ICCException;

	public static native int POLY1305CIPHER_decryptUpdate(long l1, long l2, byte abyte0[], int k, int inlen, 
			byte abyte1[], int m)
		throws ICCException;

	public static native int POLY1305CIPHER_encryptFinal(long l1, long l2, byte abyte0[], int di, int dl, 
			byte abyte1[], int oo, byte abyte2[])
		throws ICCException;

	public static native int POLY1305CIPHER_decryptFinal(long l1, long l2, byte abyte0[], int di, int dl, 
			byte abyte1[], int oo, byte abyte2[])
		throws ICCException;

	public static native void POLY1305CIPHER_delete(long l1, long l2)
		throws ICCException;

	/**
	 * The GCM and CCM FastJNI forms pass only ints and longs, while the _WithHardwareSupport forms
	 * add two arrays with offsets; the rest pass Java arrays with offsets.
	 */
	public static native long do_GCM_checkHardwareGCMSupport(long l);

	public static native int do_GCM_encryptFastJNI_WithHardwareSupport(int i, int j, int k, int l, int i1, 
			int j1, int k1, long l1, byte abyte0[], int si, byte abyte1[], int bt)
		throws ICCException;

	public static native int do_GCM_encryptFastJNI(long l1, long l2, int k, int l, int i1, 
			int j1, int k1, int l1x, int i2, long j2, long k2,
			long l3) throws ICCException;

	public static native int do_GCM_decryptFastJNI_WithHardwareSupport(int i, int j, int k, int l, int i1, 
			int j1, int k1, long l1, byte abyte0[], int si, byte abyte1[], int bt)
		throws ICCException;

	public static native int do_GCM_decryptFastJNI(long l1, long l2, int k, int l, int i1, 
			int j1, int k1, int l1x, int i2, long j2, long k2,
			long l3) throws ICCException;

	public static native int do_GCM_encrypt(long l1, long l2, byte abyte0[], int k, byte abyte1[], int l, byte abyte2[], int m,
			int i1, byte abyte3[], int j1, byte abyte4[], int k1, byte abyte5[], int n)
		throws ICCException;

	public static native int do_GCM_decrypt(long l1, long l2, byte abyte0[], int k, byte abyte1[], int l, byte abyte2[], int m,
			int i1, byte abyte3[], int j1, byte abyte4[], int k1, int n)
		throws ICCException;

	public static native int do_GCM_FinalForUpdateEncrypt(long l1, long l2, byte abyte0[], int k, byte abyte1[], int l, byte abyte2[], int m,
			int i1, byte abyte3[], int j1, byte abyte4[], int k1, byte abyte5[], int n)
		throws ICCException;

	public static native int do_GCM_FinalForUpdateDecrypt(long l1, long l2, byte abyte0[], int k, int l, byte abyte2[], int m,
			int i1, byte abyte3[], int j1, int k1)
		throws ICCException;

	public static native int do_GCM_UpdForUpdateEncrypt(long l1, long l2, byte abyte0[], int k, int l, byte abyte1[], int m)
		throws ICCException;

	public static native int do_GCM_UpdForUpdateDecrypt(long l1, long l2, byte abyte0[], int k, int l, byte abyte1[], int m)
		throws ICCException;

	public static native int do_GCM_InitForUpdateEncrypt(long l1, long l2, byte abyte0[], int k, byte abyte1[], int l, byte abyte2[], int m)
		throws ICCException;

	public static native int do_GCM_InitForUpdateDecrypt(long l1, long l2, byte abyte0[], int k, byte abyte1[], int l, byte abyte2[], int m)
		throws ICCException;

	public static native void do_GCM_delete(long l)
		throws ICCException;

	public static native void free_GCM_ctx(long l1, long l2)
		throws ICCException;

	public static native long create_GCM_context(long l)
		throws ICCException;

	public static native long do_CCM_checkHardwareCCMSupport(long l);

	public static native int do_CCM_encryptFastJNI_WithHardwareSupport(int i, int j, int k, int l, int i1, 
			int j1, int k1, long l1, byte abyte0[], int si, byte abyte1[], int bt)
		throws ICCException;

	public static native int do_CCM_encryptFastJNI(long l1, int i, int j, int k, int l, 
			int i1, int j1, long k1, long l1x, long l2) throws ICCException;

	public static native int do_CCM_decryptFastJNI_WithHardwareSupport(int i, int j, int k, int l, int i1, 
			int j1, int k1, long l1, byte abyte0[], int si, byte abyte1[], int bt)
		throws ICCException;

	public static native int do_CCM_decryptFastJNI(long l1, int i, int j, int k, int l, 
			int i1, int j1, long k1, long l1x, long l2) throws ICCException;

	public static native int do_CCM_encrypt(long l, byte abyte0[], int i, byte abyte1[], int j, byte abyte2[], int k,
			byte abyte3[], int l1, byte abyte4[], int i1, int j1)
		throws ICCException;

	public static native int do_CCM_decrypt(long l, byte abyte0[], int i, byte abyte1[], int j, byte abyte2[], int k,
			byte abyte3[], int l1, byte abyte4[], int i1, int j1)
		throws ICCException;

	public static native void do_CCM_delete(long l)
		throws ICCException;

	/**
	 * The private encrypt and decrypt forms take one boolean more than the public forms.
	 */
	public static native int RSACIPHER_public_encrypt(long l1, long l2, int i, byte abyte0[], int j, int k,
			byte abyte1[], int m)
		throws ICCException;

	public static native int RSACIPHER_private_encrypt(long l1, long l2, int i, byte abyte0[], int j, int k,
			byte abyte1[], int m, boolean flag)
		throws ICCException;

	public static native int RSACIPHER_public_decrypt(long l1, long l2, int i, byte abyte0[], int j, int k,
			byte abyte1[], int m)
		throws ICCException;

	public static native int RSACIPHER_private_decrypt(long l1, long l2, int i, byte abyte0[], int j, int k,
			byte abyte1[], int m, boolean flag)
		throws ICCException;

	/**
	 * DHKEY_generate, like DSAKEY_generate and ECKEY_generate, is overloaded; Java picks the form
	 * by argument type, an int size or a byte array, and ECKEY_generate also accepts a curve name
	 * String.
	 */
	public static native long DHKEY_generate(long l, int bits)
		throws ICCException;

	public static native byte[] DHKEY_generateParameters(long l, int bits);

	public static native long DHKEY_generate(long l, byte abyte0[])
		throws ICCException;

	public static native long DHKEY_createPrivateKey(long l, byte abyte0[])
		throws ICCException;

	public static native long DHKEY_createPublicKey(long l, byte abyte0[])
		throws ICCException;

	public static native byte[] DHKEY_getParameters(long l1, long l2);

	public static native byte[] DHKEY_getPrivateKeyBytes(long l1, long l2)
		throws ICCException;

	public static native byte[] DHKEY_getPublicKeyBytes(long l1, long l2)
		throws ICCException;

	public static native long DHKEY_createPKey(long l1, long l2)
		throws ICCException;

	public static native byte[] DHKEY_computeDHSecret(long l1, long l2, long l3)
		throws ICCException;

	public static native void DHKEY_delete(long l1, long l2)
		throws ICCException;

	/**
	 * RSA key generation takes the key size and the public exponent as a long.
	 */
	public static native long RSAKEY_generate(long l, int size, long exponent)
		throws ICCException;

	public static native long RSAKEY_createPrivateKey(long l, byte abyte0[])
		throws ICCException;

	public static native long RSAKEY_createPublicKey(long l, byte abyte0[])
		throws ICCException;

	public static native byte[] RSAKEY_getPrivateKeyBytes(long l1, long l2)
		throws ICCException;

	public static native byte[] RSAKEY_getPublicKeyBytes(long l1, long l2)
		throws ICCException;

	public static native long RSAKEY_createPKey(long l1, long l2)
		throws ICCException;

	public static native int RSAKEY_size(long l1, long l2);

	public static native void RSAKEY_delete(long l1, long l2);

	public static native long DSAKEY_generate(long l, int size)
		throws ICCException;

	public static native byte[] DSAKEY_generateParameters(long l, int bits);

	public static native long DSAKEY_generate(long l, byte abyte0[])
		throws ICCException;

	public static native long DSAKEY_createPrivateKey(long l, byte abyte0[])
		throws ICCException;

	public static native long DSAKEY_createPublicKey(long l, byte abyte0[])
		throws ICCException;

	public static native byte[] DSAKEY_getParameters(long l1, long l2);

	public static native byte[] DSAKEY_getPrivateKeyBytes(long l1, long l2)
		throws ICCException;

	public static native byte[] DSAKEY_getPublicKeyBytes(long l1, long l2)
		throws ICCException;

	public static native long DSAKEY_createPKey(long l1, long l2)
		throws ICCException;

	public static native void DSAKEY_delete(long l1, long l2)
		throws ICCException;

	/**
	 * Frees a value through its pair of longs; it is declared apart from the type-specific delete
	 * calls.
	 */
	public static native void PKEY_delete(long l1, long l2)
		throws ICCException;

	/**
	 * Digest creation takes a name String and returns a long that the later calls pass as their
	 * second argument.
	 */
	public static native long DIGEST_create(long l, String s)
		throws ICCException;

	public static native int DIGEST_update(long l1, long l2, byte abyte0[], int k, int l)
		throws ICCException;

	public static native void DIGEST_updateFastJNI(long l1, long l2, long l, int len)
		throws ICCException;

	public static native byte[] DIGEST_digest(long l1, long l2)
		throws ICCException;

	/**
	 * Two overloads share this name: the void form takes a long and a length, while the int form
	 * takes a byte array.
	 */
	public static native void DIGEST_digest_and_reset(long l1, long l2, long l, int len)
		throws ICCException;

	public static native int DIGEST_digest_and_reset(long l1, long l2, byte abyte0[])
		throws ICCException;

	public static native int DIGEST_size(long l1, long l2)
		throws ICCException;

	public static native void DIGEST_reset(long l1, long l2)
		throws ICCException;

	public static native void DIGEST_delete(long l1, long l2)
		throws ICCException;

	public static native long DIGEST_clone(long l1, long l2)
		throws ICCException;

	/**
	 * Signing and verifying take the message as a long rather than an array; the EdDSA one-shot
	 * forms take arrays instead.
	 */
	public static native byte[] SIGNATURE_sign(long l1, long l2, long msg, boolean addBT)
		throws ICCException;

	public static native boolean SIGNATURE_verify(long l1, long l2, long msg, byte abyte3[])
		throws ICCException;

	public static native byte[] SIGNATUREEdDSA_signOneShot(long l1, long l2, byte abyte1[])
		throws ICCException;

	public static native boolean SIGNATUREEdDSA_verifyOneShot(long l1, long l2, byte abyte1[], byte abyte2[])
		throws ICCException;

	/**
	 * RSAPSS work is split into init, digest updates and a final sign or verify, with separate
	 * reset calls for the context and for the digest.
	 */
	public static native int RSAPSS_signInit(long l1, long l2, long l, int j, boolean someFlag)
		throws ICCException;

	public static native int RSAPSS_verifyInit(long l1, long l2, long l, int j)
		throws ICCException;

	public static native int RSAPSS_getSigLen(long l1, long l2);

	public static native void RSAPSS_signFinal(long l1, long l2, byte abyte0[], int k)
		throws ICCException;

	public static native boolean RSAPSS_verifyFinal(long l1, long l2, byte abyte0[], int k)
		throws ICCException;

	public static native long RSAPSS_createContext(long l, String s1, String s2)
		throws ICCException;

	public static native void RSAPSS_releaseContext(long l1, long l2)
		throws ICCException;

	public static native void RSAPSS_digestUpdate(long l1, long l2, byte abyte0[], int k, int l)
		throws ICCException;

	public static native void RSAPSS_reset(long l1, long l2)
		throws ICCException;

	public static native void RSAPSS_resetDigest(long l1, long l2)
		throws ICCException;

	/**
	 * These one-shot forms take the data as an array plus two long values and do not use the
	 * digest calls.
	 */
	public static native byte[] DSANONE_SIGNATURE_sign(long l1, byte abyte0[], long l2)
		throws ICCException;

	public static native boolean DSANONE_SIGNATURE_verify(long l1, byte abyte0[], long l2, byte abyte1[])
		throws ICCException;

	public static native byte[] RSASSL_SIGNATURE_sign(long l1, byte abyte0[], long l2)
		throws ICCException;

	public static native boolean RSASSL_SIGNATURE_verify(long l1, byte abyte0[], long l2, byte abyte1[], boolean flag)
		throws ICCException;

	/**
	 * HMAC update and final calls carry a buffered flag like the cipher calls.
	 */
	public static native long HMAC_create(long l, String s)
		throws ICCException;

	public static native int HMAC_update(long l1, long l2, byte abyte0[], int k, byte abyte1[], int m, int l,
			boolean buffered)
		throws ICCException;

	public static native int HMAC_doFinal(long l1, long l2, byte abyte0[], int k, byte abyte1[], boolean buffered)
		throws ICCException;

	public static native int HMAC_size(long l1, long l2)
		throws ICCException;

	public static native void HMAC_delete(long l1, long l2)
		throws ICCException;

	/**
	 * The XECKEY calls are separate from ECKEY: generation takes an extra long, and the
	 * shared-secret call takes an extra long and an offset.
	 */
	public static native long ECKEY_generate(long l, int size)
		throws ICCException;

	public static native long ECKEY_generate(long l, String cname)
		throws ICCException;

	public static native long XECKEY_generate(long l, int size, long context)
		throws ICCException;

	public static native byte[] ECKEY_generateParameters(long l, int bits)
		throws ICCException;

	public static native byte[] ECKEY_generateParameters(long l, String cname)
		throws ICCException;

	public static native long ECKEY_generate(long l, byte abyte0[])
		throws ICCException;

	public static native long ECKEY_createPrivateKey(long l, byte abyte0[])
		throws ICCException;

	public static native long XECKEY_createPrivateKey(long l, byte abyte0[], long used)
		throws ICCException;

	public static native long ECKEY_createPublicKey(long l, byte abyte0[], byte abyte1[])
		throws ICCException;

	public static native long XECKEY_createPublicKey(long l, byte abyte0[])
		throws ICCException;

	public static native byte[] ECKEY_getParameters(long l1, long l2);

	public static native byte[] ECKEY_getPrivateKeyBytes(long l1, long l2)
		throws ICCException;

	public static native byte[] XECKEY_getPrivateKeyBytes(long l1, long l2)
		throws ICCException;

	public static native byte[] ECKEY_getPublicKeyBytes(long l1, long l2)
		throws ICCException;

	public static native byte[] XECKEY_getPublicKeyBytes(long l1, long l2)
		throws ICCException;

	public static native long ECKEY_createPKey(long l1, long l2)
		throws ICCException;

	public static native void ECKEY_delete(long l1, long l2)
		throws ICCException;

	public static native void XECKEY_delete(long l1, long l2)
		throws ICCException;

	/**
	 * These two calls declare no ICCException.
	 */
	public static native long XDHKeyAgreement_init(long l1, long l2);

	public static native void XDHKeyAgreement_setPeer(long l1, long l2, long l3);

	public static native byte[] ECKEY_computeECDHSecret(long l1, long l2, long l3)
		throws ICCException;

	public static native byte[] XECKEY_computeECDHSecret(long l1, long l2, long l3, long bs, int offset)
		throws ICCException;

	public static native byte[] ECKEY_signDatawithECDSA(long l, byte abyte0[], int offset, long abyte1)
		throws ICCException;

	public static native boolean ECKEY_verifyDatawithECDSA(long l, byte abyte0[], int offset, byte abyte1[], int i, 
			long abyte2)
		throws ICCException;

	/**
	 * HKDF calls pass each byte array together with a long placed just after it.
	 */
	public static native long HKDF_create(long l, String s)
		throws ICCException;

	public static native byte[] HKDF_extract(long l1, long l2, byte abyte1[], long l3, byte abyte2[], long l4)
		throws ICCException;

	public static native byte[] HKDF_expand(long l1, long l2, byte abyte1[], long l3, byte abyte2[], long l4, long l5)
		throws ICCException;

	public static native byte[] HKDF_derive(long l1, long l2, byte abyte1[], long l3, byte abyte2[], long l4, byte abyte3[], long l5, long l6)
		throws ICCException;

	public static native void HKDF_delete(long l1, long l2)
		throws ICCException;

	public static native int HKDF_size(long l1, long l2)
		throws ICCException;

	/**
	 * The PBE and PBE2 destroy calls return a long rather than void.
	 */
	public static native long PBE_create(long l, String s)
		throws ICCException;

	public static native int PBE_init(long l, long l2, boolean flag, byte abyte0[], int i)
		throws ICCException;

	public static native byte[] PBE_doFinal(long l, long l2, int i, byte abyte0[], byte abyte1[])
		throws ICCException;

	public static native long PBE_destroy(long l, long l2)
		throws ICCException;

	public static native long PBE2_create(long l, String s1, String s2)
		throws ICCException;

	public static native int PBE2_init(long l, long l2, boolean mode, byte abyte0[], int count, byte abyte1[])
		throws ICCException;

	public static native byte[] PBE2_doFinal(long l, long l2, int i, byte abyte0[], byte abyte1[])
		throws ICCException;

	public static native long PBE2_destroy(long l, long l2)
		throws ICCException;

	/**
	 * Both key derivations take a name String, two byte arrays and two ints, and return the
	 * derived bytes.
	 */
	public static native byte[] PBKDF2_derive_key(long l, String s1, byte abyte0[], byte abyte1[], int i, int j)
		throws ICCException;

	public static native byte[] PBKDF1_derive_key(long l, String s1, byte abyte0[], byte abyte1[], int i, int j)
		throws ICCException;

	/**
	 * Checks a new context: the library's install path and version.
	 */
	static void checkContext(ICCContext ctx)
		throws ProviderException, ICCException
	{
		// The install path is checked before the version file is read, because readVersion trusts
		// installDir; both return at once when ready is false.
		checkInstallPath(ctx);
		checkVersion(ctx);
	}

	/**
	 * Takes the platform from the system properties and loads the library.
	 */
	static final class LoadLibraryAction implements java.security.PrivilegedAction<Void>
	{
		/**
		 * Runs under AccessController.doPrivileged, so the property reads and System.load use this
		 * code's own permissions when a security manager is installed.
		 */
		@Override
		public Void run()
		{
			// Name, architecture and vendor must be stored before loadLibrary, since installDir
			// and the file choice read them.
			setOsName(System.getProperty("os.name"));
			setOsArch(System.getProperty("os.arch"));
			setVendor(System.getProperty("java.vendor"));
			loadLibrary(libName, true);
			return null;
		}
	}

	/**
	 * Stores the value and returns it unchanged, so a caller can set and use it in one expression.
	 */
	static String setOsName(String name)
	{
		osName = name;
		return name;
	}

	static String setOsArch(String arch)
	{
		osArch = arch;
		return arch;
	}

	static String setVendor(String name)
	{
		vendor = name;
		return name;
	}

	static String getVendor()
	{
		return vendor;
	}

	// Strings are stored XOR-encoded with a repeating five-value key
	private static String decode(String encoded)
	{
		// Each character is XORed with one of five key values chosen by its index mod 5, so index
		// 7 uses the key for 2. XOR undoes itself, so the same routine encodes as well.
		char ac1[] = encoded.toCharArray();
		for(int j = 0; j < ac1.length; j++)
			switch(j % 5)
			{
			case 0:
				ac1[j] ^= '6';
				break;

			case 1:
				ac1[j] ^= '\017';
				break;

			case 2:
				ac1[j] ^= 'g';
				break;

			case 3:
				ac1[j] ^= 'R';
				break;

			default:
				ac1[j] ^= '\023';
				break;
			}

		// intern returns the canonical instance, so equal decoded strings share one object.
		return (new String(ac1)).intern();
	}

	static 
	{
		// Holds 71 encoded entries, one for each index used by the methods above.
		String strClasses[] = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			""
		};
		libName = decode("");
		// Decoded in place, then published as strings, so every later lookup sees plain text.
		for(int n = 0; n < strClasses.length; n++)
			strClasses[n] = decode(strClasses[n]);
		strings = strClasses;
		debug = Debug.getInstance(decode(""));
		// Set before loading so a failed load throws; only one loadLibrary branch clears it again.
		ready = true;
		osName = null;
		osArch = null;
		vendor = null;
		// A ProviderException from loadLibrary escapes the initializer as
		// ExceptionInInitializerError, and later uses of the class then fail with
		// NoClassDefFoundError.
		AccessController.doPrivileged(new LoadLibraryAction());
	}
}
