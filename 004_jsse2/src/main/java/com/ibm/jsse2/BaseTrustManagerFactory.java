/*
 * Supplies the trust-manager factory service by building one X509TrustManager, either from a
 * KeyStore or from ManagerFactoryParameters, and handing it out through engineGetTrustManagers.
 * Both engineInit variants pass their input to an abstract createTrustManager. The two nested
 * subclasses implement it: one accepts PKIX builder parameters, and the other accepts only a
 * KeyStore. When engineInit gets a null KeyStore, loadKeyStore builds one from system properties
 * it reads under privilege. It opens the configured location as a URL or a file, loads the store
 * and then closes the stream.
 */
package com.ibm.jsse2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.cert.CertPathParameters;
import java.security.cert.PKIXBuilderParameters;
import java.util.HashMap;

import javax.net.ssl.CertPathTrustManagerParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;
import javax.net.ssl.X509TrustManager;

/**
 * Subclasses must call one engineInit before engineGetTrustManagers, which otherwise throws
 * IllegalStateException.
 */
abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi
{
	private static final String NO_PROVIDER;
	private static final String PROVIDER_KEY;

	private X509TrustManager trustManager = null;
	/**
	 * This is set only after createTrustManager returns. A failed init therefore leaves the
	 * previous state as it was.
	 */
	private boolean initialized = false;

	private static final String strings[];

	@Override
	protected void engineInit(final KeyStore store) throws KeyStoreException
	{
		KeyStore ks = store;
		// A null store means the default store from system properties is used.
		if (ks == null) {
			try {
				ks = loadKeyStore(strings[25]);
			}
			catch(final SecurityException e) { 
				// SecurityException is caught before RuntimeException because it is a subclass.
				// Reversing the order would make this catch unreachable and fail compilation.
				if (SSLLogger.isOn && SSLLogger.isOn(strings[25])) 
					SSLLogger.fine(strings[7]+e);
				// Unchecked throwables are logged and rethrown unchanged.
				throw e;
			}
			catch(final Error e) {
				if (SSLLogger.isOn && SSLLogger.isOn(strings[25])) 
					SSLLogger.fine(strings[16]+e);
				throw e;
			}
			catch(final RuntimeException e) {
				if (SSLLogger.isOn && SSLLogger.isOn(strings[25])) 
					SSLLogger.fine(strings[24]+e);
				throw e;
			}
			catch(final Exception e) {
				if (SSLLogger.isOn && SSLLogger.isOn(strings[25])) 
					SSLLogger.fine(strings[13]+e);
				// Only checked exceptions reach this branch. They are wrapped so the method keeps
				// its KeyStoreException signature.
				throw new KeyStoreException(strings[10]+e);
			}
		}

		trustManager = createTrustManager(ks);
		initialized = true;
	}

	abstract X509TrustManager createTrustManager(KeyStore ks) throws KeyStoreException;
	abstract X509TrustManager createTrustManager(ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException;

	@Override
	protected void engineInit(final ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException
	{
		trustManager = createTrustManager(spec);
		initialized = true;
	}

	@Override
	protected TrustManager [] engineGetTrustManagers()
	{
		if (!initialized)
			throw new IllegalStateException(strings[22]);
		// A fresh array is built on each call, so a caller that alters it cannot change what later
		// callers receive.
		return new TrustManager [] { trustManager };
	}

	private static boolean fileExists(final File file)
	{
		// The check runs under privilege, so it depends on this class's permissions and not on the
		// caller's.
		return ((Boolean)AccessController.doPrivileged(new PrivilegedAction() {
			public Object run() {
				if (file.exists()) { return new Boolean(true); }
				else { return new Boolean(false); }
			}
		})).booleanValue();
	}

	static URI toUri(final File file) throws Exception {
		// PrivilegedExceptionAction wraps a thrown IOException in PrivilegedActionException, which
		// is why this method and openStream declare Exception.
		return (URI)AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws IOException {
				return file.toURI();
			}
		});
	}

	static InputStream openStream(final URL fileURL) throws Exception {
		return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
			public Object run() throws IOException {
				return fileURL.openStream();
			}
		});
	}

	/**
	 * The storeType argument is not read in this body; every setting comes from the props map
	 * filled below. A location is opened as a stream, and the store type and optional provider are
	 * resolved. The store is then loaded with an optional password, which is zeroed afterwards.
	 */
	static KeyStore loadKeyStore(final String storeType) throws Exception {
		KeyStore ks = null;
		InputStream is = null;

		final HashMap props = new HashMap();
		final String fs = File.separator;

		// The properties are read under privilege into a map the outer method can see, since the
		// anonymous action cannot assign the outer locals.
		AccessController.doPrivileged(new PrivilegedExceptionAction() {

			private static final String keys[];

			// decodes the obfuscated string table
			static {
				String[] decoded = new String[10];
				int count = 0;
				String data = "";
				int dataLength = data.length();
				int chunkLength = 28;
				int pos = -1;
				int key = 94;
				boolean lastPart = false;
				while (true) {
					pos++;
					char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
					int j = 0;
					do {
						int mask;
						switch (j % 7) {
							case 0: mask = 73; break;
							case 1: mask = 33; break;
							case 2: mask = 59; break;
							case 3: mask = 89; break;
							case 4: mask = 13; break;
							case 5: mask = 38; break;
							default: mask = 125; break;
						}
						// Each char is XORed with key ^ mask, and the mask cycles through seven
						// values by position within the chunk.
						chars[j] = (char) (chars[j] ^ (key ^ mask));
						j++;
					} while (j < chars.length);
					decoded[count++] = new String(chars).intern();
					// The character after a chunk gives the next chunk's length. The outer pos++
					// then skips past that length character.
					if ((pos += chunkLength) < dataLength) {
						chunkLength = data.charAt(pos);
						continue;
					}
					if (lastPart)
						break;
					data = "";
					dataLength = data.length();
					chunkLength = 8;
					pos = -1;
					key = 2;
					lastPart = true;
				}
				keys = decoded;
			}

			public Object run() throws Exception {
				// Only the entries at keys[7], keys[3] and keys[5] get non-null defaults. Entries
				// for unset properties without a default are stored as null.
				props.put(keys[4], System.getProperty(keys[2]));
				props.put(keys[8], System.getProperty(keys[9]));
				props.put(keys[7], System.getProperty(keys[0], KeyStore.getDefaultType()));
				props.put(keys[3], System.getProperty(keys[6], ""));
				props.put(keys[5], System.getProperty(keys[1], ""));
				return null;
			}
		});

		// ksType holds the store location, not a type. ksName holds the type passed to
		// KeyStore.getInstance.
		String ksType = (String)props.get(strings[2]);
		final String ksName = (String)props.get(strings[21]);

		// When ksName equals strings[27], the location must be exactly strings[18]. Otherwise the
		// call fails before any file is touched.
		if (strings[27].equals(ksName)) {
			if (!strings[18].equals(ksType))
				throw new IllegalArgumentException(strings[4]);
		}

		// A location equal to strings[26], the NO_PROVIDER value, skips opening a stream, so
		// ks.load later receives a null stream.
		if (!strings[26].equals(ksType)) {
			// With no location set, the first file under the home directory is tried and then a
			// second one. If neither exists, the call fails.
			if (ksType == null) {		// attempts to point to default file-based keystore
				final String javaHome = (String)props.get(strings[15]);
				File file = new File(javaHome + fs + strings[29] + fs + strings[20] + fs + strings[3]);
				if (fileExists(file))
					ksType = file.getPath();
				else {
					file = new File(javaHome + fs + strings[12] + fs + strings[1] + fs + strings[17]);
					if (!fileExists(file))
						throw new Exception(strings[9] + file);
					ksType = file.getPath();
				}
			}

			URL url;
			try {
				// A value that parses as a URL is opened directly. A plain path with no scheme
				// throws MalformedURLException and is handled as a file.
				url = new URL(ksType);
			}
			catch(final MalformedURLException mue) {
				final File file = new File(ksType);
				if (!fileExists(file))
					throw new Exception(strings[8] + file);

				url = toUri(file).toURL();
			}

			is = openStream(url);
		}

		try {
			// This value is passed to KeyStore.getInstance as the provider name. An empty string
			// selects the provider lookup without a name.
			final String ksPassword = (String)props.get(strings[28]);
			if (SSLLogger.isOn) {
				if (SSLLogger.isOn(strings[23])) {
					SSLLogger.fine(strings[5] + ksType);
					SSLLogger.fine(strings[0] + ksName);
					SSLLogger.fine(strings[19] + ksPassword);
				}
			}

			// An empty type returns ks, which is still null here. The finally block still closes
			// any opened stream.
			if (ksName.length() == 0)
				return ks;

			if (SSLLogger.isOn) {
				if (SSLLogger.isOn(strings[25]))
					SSLLogger.fine(strings[6]);
			}

			if (ksPassword.length() == 0)
				ks = KeyStore.getInstance(ksName);
			else
				ks = KeyStore.getInstance(ksName, ksPassword);

			char [] password = null;
			String pword = (String)props.get(strings[14]);
			if (pword.length() != 0) {
				password = pword.toCharArray();
			}

			ks.load(is, password);

			// The password chars are cleared after loading, so the array holds no secret once the
			// method returns.
			if (password != null)
				for(int i = 0; i < password.length; i++)
					password[i] = 0;
		}

		finally {
			// The stream is closed on every exit, including the early return and any exception
			// from getInstance or load.
			if (is != null) {
				is.close();
				is = null;
			}
		}

		return ks;
	}

	// decodes the obfuscated string table
	static {
		// The thirty entries are filled in two passes over separate sources. Each pass uses its
		// own key and first chunk length, and the loop ends after the pass with lastPart set.
		String[] decoded = new String[30];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int chunkLength = 20;
		int pos = -1;
		int key = 110;
		boolean lastPart = false;
		while (true) {
			pos++;
			char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
			int j = 0;
			do {
				int mask;
				switch (j % 7) {
					case 0: mask = 119; break;
					case 1: mask = 102; break;
					case 2: mask = 42; break;
					case 3: mask = 4; break;
					case 4: mask = 38; break;
					case 5: mask = 104; break;
					default: mask = 73; break;
				}
				chars[j] = (char) (chars[j] ^ (key ^ mask));
				j++;
			} while (j < chars.length);
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) < dataLength) {
				chunkLength = data.charAt(pos);
				continue;
			}
			if (lastPart)
				break;
			data = "";
			dataLength = data.length();
			chunkLength = 18;
			pos = -1;
			key = 82;
			lastPart = true;
		}
		strings = decoded;
		// Both constants are aliases into the decoded table, so they are valid only after this
		// block has run.
		PROVIDER_KEY = strings[11];
		NO_PROVIDER = strings[26];
	}

	/**
	 * This class builds trust managers from a KeyStore, or from PKIX builder parameters wrapped in
	 * CertPathTrustManagerParameters.
	 */
	public static final class PkixTrustManagerFactory extends BaseTrustManagerFactory
	{
		private static final String strings2[];

		@Override
		X509TrustManager createTrustManager(final KeyStore ks) throws KeyStoreException 
		{
			return new KeyStoreTrustManager(strings2[2], ks);
		}

		@Override
		X509TrustManager createTrustManager(final ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException
		{
			// Any other parameter type is rejected before casting, which avoids a
			// ClassCastException.
			if (!(mfp instanceof CertPathTrustManagerParameters)) {
				throw new InvalidAlgorithmParameterException(strings2[3]);
			}

	        final CertPathParameters cpp = ((CertPathTrustManagerParameters) mfp).getParameters();
	        // The wrapped CertPathParameters must be PKIXBuilderParameters. Plain PKIXParameters
	        // or other kinds are refused here.
	        if (!(cpp instanceof PKIXBuilderParameters)) {
				throw new InvalidAlgorithmParameterException(strings2[1]);
	        }

	        final PKIXBuilderParameters params = (PKIXBuilderParameters) cpp;
			return new KeyStoreTrustManager(strings2[0], params);
		}

		// decodes the obfuscated string table
		static {
			String[] decoded = new String[4];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			int chunkLength = 4;
			int pos = -1;
			int key = 116;
			boolean lastPart = false;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do {
					int mask;
					switch (j % 7) {
						case 0: mask = 30; break;
						case 1: mask = 89; break;
						case 2: mask = 1; break;
						case 3: mask = 115; break;
						case 4: mask = 105; break;
						case 5: mask = 65; break;
						default: mask = 44; break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
					j++;
				} while (j < chars.length);
				decoded[count++] = new String(chars).intern();
				if ((pos += chunkLength) < dataLength) {
					chunkLength = data.charAt(pos);
					continue;
				}
				if (lastPart)
					break;
				data = "";
				dataLength = data.length();
				chunkLength = 4;
				pos = -1;
				key = 9;
				lastPart = true;
			}
			strings2 = decoded;
		}
	}

	/**
	 * This class supports only KeyStore initialization.
	 */
	public static final class SimpleTrustManagerFactory extends BaseTrustManagerFactory
	{
		private static final String strings3[];

		@Override
		X509TrustManager createTrustManager(final KeyStore ks) throws KeyStoreException 
		{
			return new KeyStoreTrustManager(strings3[0], ks);
		}

		@Override
		X509TrustManager createTrustManager(final ManagerFactoryParameters mfp) throws InvalidAlgorithmParameterException
		{
			// Every ManagerFactoryParameters value is rejected, including null. Init through
			// parameters always fails and leaves the factory uninitialized.
			throw new InvalidAlgorithmParameterException(strings3[1]);
		}

		// decodes the obfuscated string table
		static {
			String[] decoded = new String[2];
			int count = 0;
			String data = "";
			int dataLength = data.length();
			int chunkLength = 6;
			int pos = -1;
			int key = 49;
			while (true) {
				pos++;
				char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
				int j = 0;
				do {
					int mask;
					switch (j % 7) {
						case 0: mask = 48; break;
						case 1: mask = 87; break;
						case 2: mask = 25; break;
						case 3: mask = 121; break;
						case 4: mask = 56; break;
						case 5: mask = 106; break;
						default: mask = 3; break;
					}
					chars[j] = (char) (chars[j] ^ (key ^ mask));
					j++;
				} while (j < chars.length);
				decoded[count++] = new String(chars).intern();
				// Unlike the other tables, this one has only one pass, so it breaks as soon as the
				// data is used up.
				if ((pos += chunkLength) < dataLength) {
					chunkLength = data.charAt(pos);
					continue;
				}
				break;
			}
			strings3 = decoded;
		}
	}
}
