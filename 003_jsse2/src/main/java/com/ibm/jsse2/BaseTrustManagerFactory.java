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
 * Base superclass for simple and PKIX TrustManager factories.
 * Specific factories are subclasses of this class.
 *
 */ 
abstract class BaseTrustManagerFactory extends TrustManagerFactorySpi{

    private final static String storeTypeDefault;
    private final static String storeProviderDefault;

    private X509TrustManager trustManager = null;

    private boolean initialized = false;
    
    /**
     * Constructor.
     */
    BaseTrustManagerFactory()
    {
    } // BaseTrustManagerFactory

    // ***************************************************************************
    // TrustManagerFactorySpi methods.
    // ***************************************************************************

    /**
     * Engine initialize method.
     * 
     * @param keyStore
     * 
     * @exception KeyStoreException
     */ 
    @Override
    protected void engineInit(KeyStore keyStore)
    throws KeyStoreException
    {
        if (keyStore == null)
        {
            try {
                keyStore = loadKeyStore(messages[16]);
            } catch (SecurityException exc) {
            if (SSLLogger.isOn && SSLLogger.isOn(messages[5])) {
                SSLLogger.fine(messages[21] + exc);
            }
            throw exc;
            } catch (Error exc) {
            if (SSLLogger.isOn && SSLLogger.isOn(messages[5])) {
                SSLLogger.fine(messages[11] + exc);
            }
            throw exc;
            } catch (RuntimeException exc) {
            if (SSLLogger.isOn && SSLLogger.isOn(messages[5])) {
                SSLLogger.fine(messages[23] + exc);
            }
            throw exc;
            } catch (Exception exc) {
            if (SSLLogger.isOn && SSLLogger.isOn(messages[5])) {
                SSLLogger.fine(messages[24] + exc);
            }
            throw new KeyStoreException(messages[9] + exc);
            }
        }

        this.trustManager = createFromKeyStore(keyStore);
        this.initialized  = true;
    } // engineInit

    /**
     * KeyStore factory method.
     * 
     * @param keyStore           KeyStore the to create TrustManager from.
     * 
     * @exception KeyStoreException
     */ 
    abstract X509TrustManager createFromKeyStore(
            KeyStore keyStore) throws KeyStoreException;

    /**
     * Engine initialize method.
     * 
     * @param params             ManagerFactoryParameters.
     * 
     * @exception InvalidAlgorithmParameterException
     */ 
    @Override
    protected void engineInit(ManagerFactoryParameters params)
      throws InvalidAlgorithmParameterException
    {
        this.trustManager = createFromParameters(params);
        this.initialized  = true;
    } // engineInit

    /**
     * ManagerFactoryParameters factory method.
     * 
     * @param params             ManagerFactoryParameters.
     * 
     * @exception InvalidAlgorithmParameterException
     */ 
    abstract X509TrustManager createFromParameters(
            ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException;

    /**
     * Engine get trust managers method.
     * 
     * @return TrustManager[] array.
     */ 
    @Override
    protected TrustManager[] engineGetTrustManagers()
    {
        if (!this.initialized)
        {
            throw new IllegalStateException(
                    messages[10]);
        }

        return new TrustManager[] { this.trustManager };
    } // engineGetTrustManagers

    // HELPER METHODS

    /**
     * Simple method to see if file exists
     * 
     * @param file to check for
     * @return true if the path is an existent file
     */
    private static boolean fileExists(final File file) {
        return (Boolean) AccessController.doPrivileged(
            new PrivilegedAction()
            {
                @Override
                public Object run()
                {
                    if (file.exists()) {
                        return new Boolean(true);
                    } else {
                        return new Boolean(false);
                    }
                }
            }
        );
    }

    /**
     * Return uri for a file
     * 
     * @param file to create uri for
     * @return URI
     * @throws Exception if fails to convert file to URI
     */
    static URI fileToUri(final File file) throws Exception {

        return (URI) AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                @Override
                public Object run() throws IOException
                {
                    return file.toURI();
                }
            }
        );
    }

    /**
     * Return inputstream for given URL
     * 
     * @param fileURL
     * @return InputStream
     * @throws Exception
     */
    static InputStream openUrlStream(final URL fileURL) throws Exception {
        return (InputStream) AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                @Override
                public Object run() throws IOException
                {
                    return fileURL.openStream();
                }
            }
        );
    }

    /**
     * Loads the store described by the system properties.
     * 
     * @param type store kind; not consulted when reading the properties
     * @return the loaded KeyStore, or null when no store type is set
     * @throws Exception
     */
    static KeyStore loadKeyStore(final String type) throws Exception {
        final HashMap props = new HashMap();
        final String fileSeparator = File.separator;
        KeyStore store = null;
        InputStream inputStream = null;

        /* 
         * gather the inputs used to look up and load the store
         */
        AccessController.doPrivileged(
            new PrivilegedExceptionAction()
            {
                private static final String[] propertyKeys;

                static {
                    // Decodes the property key table.
                    String[] decoded = new String[10];
                    int count = 0;
                    String encoded = "";
                    int encodedLength = encoded.length();
                    char chunkLength = '\u0012';
                    int position = -1;
                    int key = 83;
                    boolean secondPart = false;
                    while (true) {
                        position++;
                        char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                        int index = 0;
                        do {
                            int mask;
                            switch (index % 7) {
                                case 0:
                                    mask = 79;
                                    break;
                                case 1:
                                    mask = 46;
                                    break;
                                case 2:
                                    mask = 87;
                                    break;
                                case 3:
                                    mask = 16;
                                    break;
                                case 4:
                                    mask = 103;
                                    break;
                                case 5:
                                    mask = 5;
                                    break;
                                default:
                                    mask = 11;
                                    break;
                            }
                            chars[index] = (char) (chars[index] ^ (key ^ mask));
                            index++;
                        } while (index < chars.length);
                        decoded[count++] = new String(chars).intern();
                        position += chunkLength;
                        if (position < encodedLength) {
                            chunkLength = encoded.charAt(position);
                            continue;
                        }
                        if (secondPart) {
                            break;
                        }
                        encoded = "";
                        encodedLength = encoded.length();
                        chunkLength = '\u0011';
                        position = -1;
                        key = 76;
                        secondPart = true;
                    }
                    propertyKeys = decoded;
                }

                @Override
                public Object run() throws Exception
                {
                    props.put(propertyKeys[6], System.getProperty(propertyKeys[3]));
                    props.put(propertyKeys[4], System.getProperty(propertyKeys[8]));
                    props.put(propertyKeys[1], System.getProperty(propertyKeys[9]
                            , KeyStore.getDefaultType()));
                    props.put(propertyKeys[0], System.getProperty(propertyKeys[2]
                            , ""));
                    props.put(propertyKeys[7], System.getProperty(propertyKeys[5]
                            , ""));
                    return null;
                }
            }
        );
        
        String storePropsKeyStore = (String)props.get(messages[28]);
        String keyStoreType = (String)props.get(messages[20]);
        
        if (messages[4].equals(keyStoreType) && !(messages[12].equals(storePropsKeyStore))) {
            throw new IllegalArgumentException(messages[7]);
        }

        String lookupPath = storePropsKeyStore;

        if (!messages[2].equals(storePropsKeyStore)) {
            // A given path is opened directly; otherwise look for a default file.
            if (storePropsKeyStore == null) {
                String javaHome = (String)props.get(messages[25]);
                File file1 = new File(javaHome + fileSeparator + messages[15] + fileSeparator
                        + messages[22] + fileSeparator + messages[18]);

                if (fileExists(file1)) {
                    lookupPath = file1.getPath();
                } else {
                    File file2 = new File(javaHome + fileSeparator + messages[19] + fileSeparator
                            + messages[29] + fileSeparator + messages[26]);
                    if (fileExists(file2)) {
                        lookupPath = file2.getPath();
                    } else {
                        throw new Exception(messages[17] + file2);
                    }
                }
            }

            // open the input stream
            URL url;
            try {
                url = new URL(lookupPath);
            } catch (MalformedURLException ex) {
                File file = new File(lookupPath);
                if (!fileExists(file)) {
                    throw new Exception(messages[3] + file);
                }
                url = fileToUri(file).toURL();
            }
            inputStream = openUrlStream(url);
        }
        // pass input stream to be consumed by keystore and truststore
        try
        {
            String keyStorePropsProvider = (String)props.get(messages[1]);
            if (SSLLogger.isOn)
            {
                if (SSLLogger.isOn(messages[5]))
                {
                    SSLLogger.fine(messages[14] + lookupPath);
                    SSLLogger.fine(messages[6] + keyStoreType);
                    SSLLogger.fine(messages[13] + keyStorePropsProvider);
                }
            }

            // An empty store type yields no key store.
            if (keyStoreType.length() == 0) {
                return store;
            }

            if (SSLLogger.isOn && SSLLogger.isOn(messages[5])) {
                SSLLogger.fine(messages[27]);
            }

            if (keyStorePropsProvider.length() == 0) {
                store = KeyStore.getInstance(keyStoreType);
            } else {
                store = KeyStore.getInstance(keyStoreType, keyStorePropsProvider);
            }

            char[] passphrase = null;
            String passPropsProperty = (String)props.get(messages[8]);
            if (passPropsProperty.length() != 0) {
                passphrase = passPropsProperty.toCharArray();
            }

            store.load(inputStream, passphrase);
            if (passphrase != null) {
                // Clear the password copy.
                for (int i = 0; i < passphrase.length; i++) {
                    passphrase[i] = 0;
                }
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }
        }

        return store;
    }
    /**
     * Simple trust manager factory type.
     */ 
    public static final class SimpleTrustManagerFactory
    extends BaseTrustManagerFactory
    {   
        private static final String[] simpleMessages;

        static {
            // Decodes the string table.
            String[] decoded = new String[2];
            int count = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char chunkLength = '\u0006';
            int position = -1;
            while (true) {
                position++;
                char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 46;
                            break;
                        case 1:
                            mask = 22;
                            break;
                        case 2:
                            mask = 9;
                            break;
                        case 3:
                            mask = 34;
                            break;
                        case 4:
                            mask = 5;
                            break;
                        case 5:
                            mask = 115;
                            break;
                        default:
                            mask = 93;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (108 ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < encodedLength) {
                    chunkLength = encoded.charAt(position);
                    continue;
                }
                break;
            }
            simpleMessages = decoded;
        }

        /**
         * Constructor.
         */
        public SimpleTrustManagerFactory() 
        {
            super();
        } // SimpleTrustManagerFactory

        /**
         * KeyStore factory method.
         * 
         * @param keyStore           KeyStore the to create TrustManager from.
         * 
         * @exception KeyStoreException
         */ 
        @Override
        X509TrustManager createFromKeyStore(
                KeyStore keyStore) throws KeyStoreException
        {
            return new X509TrustManagerImpl(
                    simpleMessages[0], keyStore);
        } // createFromKeyStore

        /**
         * ManagerFactoryParameters factory method.
         * 
         * @param params             ManagerFactoryParameters.
         * 
         * @exception InvalidAlgorithmParameterException
         */ 
        @Override
        X509TrustManager createFromParameters(
            ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException
        {
            throw new InvalidAlgorithmParameterException(
                    simpleMessages[1]);
        } // createFromParameters
    } // SimpleTrustManagerFactory class

    /**
     * PKIX trust manager factory type.
     */ 
    public static final class PkixTrustManagerFactory
    extends BaseTrustManagerFactory
    {   
        private static final String[] pkixMessages;

        static {
            // Decodes the string table.
            String[] decoded = new String[4];
            int count = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char chunkLength = '\u0004';
            int position = -1;
            int key = 53;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 94;
                            break;
                        case 1:
                            mask = 1;
                            break;
                        case 2:
                            mask = 59;
                            break;
                        case 3:
                            mask = 86;
                            break;
                        case 4:
                            mask = 82;
                            break;
                        case 5:
                            mask = 126;
                            break;
                        default:
                            mask = 121;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ (key ^ mask));
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += chunkLength;
                if (position < encodedLength) {
                    chunkLength = encoded.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                encoded = "";
                encodedLength = encoded.length();
                chunkLength = '\u0004';
                position = -1;
                key = 90;
                secondPart = true;
            }
            pkixMessages = decoded;
        }

        /**
         * Constructor.
         */
        public PkixTrustManagerFactory() 
        {
            super();
        } // PkixTrustManagerFactory

        /**
         * KeyStore factory method.
         * 
         * @param keyStore           KeyStore the to create TrustManager from.
         * 
         * @exception KeyStoreException
         */ 
        @Override
        X509TrustManager createFromKeyStore(
                KeyStore keyStore) throws KeyStoreException
        {
            return new X509TrustManagerImpl(
                    pkixMessages[0], keyStore);
        } // createFromKeyStore

        /**
         * ManagerFactoryParameters factory method.
         * 
         * @param params             ManagerFactoryParameters.
         * 
         * @exception InvalidAlgorithmParameterException
         */ 
        @Override
        X509TrustManager createFromParameters(
            ManagerFactoryParameters params)
            throws InvalidAlgorithmParameterException
        {
            if (!(params instanceof CertPathTrustManagerParameters))
            {
                throw new InvalidAlgorithmParameterException(
                        pkixMessages[3]);
            }

            CertPathTrustManagerParameters cptmParams =
                (CertPathTrustManagerParameters)params;
            CertPathParameters certPathParams = cptmParams.getParameters();

            if (!(certPathParams instanceof PKIXBuilderParameters))
            {
                throw new InvalidAlgorithmParameterException(
                        pkixMessages[1]);
            }

            PKIXBuilderParameters bpkixParams =
                (PKIXBuilderParameters)certPathParams;

            return new X509TrustManagerImpl(
                    pkixMessages[2], bpkixParams);
        } // createFromParameters
    } // PkixTrustManagerFactory class

    private static final String[] messages;
    static {
        // Decodes the string table.
        String[] decoded = new String[30];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = '\f';
        int position = -1;
        int key = 93;
        boolean secondPart = false;
        while (true) {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0:
                        mask = 42;
                        break;
                    case 1:
                        mask = 47;
                        break;
                    case 2:
                        mask = 49;
                        break;
                    case 3:
                        mask = 1;
                        break;
                    case 4:
                        mask = 72;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 25;
                        break;
                }
                chars[index] = (char) (chars[index] ^ (key ^ mask));
                index++;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '\n';
            position = -1;
            key = 16;
            secondPart = true;
        }
        messages = decoded;
        storeProviderDefault = messages[0];
        storeTypeDefault = messages[2];
    } // static
} // BaseTrustManagerFactory
