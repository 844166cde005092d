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
import java.security.NoSuchAlgorithmException;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.X509ExtendedKeyManager;

abstract class KeyManagerFactoryBase extends KeyManagerFactorySpi {
    X509ExtendedKeyManager keyManager;
    boolean initialized;
    private static char[] password;
    private static String storeMode;
    private static final String noneMarker;
    private static final String storeTypeName;

    protected KeyManager[] engineGetKeyManagers() {
        if (!initialized) {
            throw new IllegalStateException(strings[30]);
        }
        return new KeyManager[] { keyManager };
    }

    static boolean fileExists(final File file) {
        return ((Boolean)AccessController.doPrivileged(new PrivilegedAction<Object>() {
            public Object run() {
                if (file.exists()) {
                    return new Boolean(true);
                }
                return new Boolean(false);
            }
        })).booleanValue();
    }

    static URI toUri(final File file) throws Exception {
        return (URI)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws IOException {
                return file.toURI();
            }
        });
    }

    static InputStream openStream(final URL fileUrl) throws Exception {
        return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
            public Object run() throws IOException {
                return fileUrl.openStream();
            }
        });
    }

    static KeyStore loadKeyStore(final String name) throws Exception {
        final Map<String, String> map = new HashMap<String, String>();
        final String separator = File.separator;
        KeyStore store = null;
        InputStream open = null;
        AccessController.doPrivileged((PrivilegedExceptionAction<Object>)new PrivilegedExceptionAction<Object>() {
            public Object run() throws Exception {
                map.put(strings[1], System.getProperty(strings[3], ""));
                map.put(strings[6], System.getProperty(strings[7]));
                map.put(strings[5], System.getProperty(strings[9], KeyStore.getDefaultType()));
                map.put(strings[10], System.getProperty(strings[4], ""));
                map.put(strings[0], System.getProperty(strings[8], strings[2]));
                return null;
            }
            
            private static final String[] strings;
            
            // Decodes the string table of this action.
            static {
                final String[] decoded = new String[11];
                int count = 0;
                String encoded = "";
                int encodedLength = encoded.length();
                char partLength = '\u000e';
                int position = -1;
                int seed = 58;
                boolean secondPart = false;
                while (true) {
                    ++position;
                    final char[] chars = encoded.substring(position, position + partLength).toCharArray();
                    int index = 0;
                    do {
                        int mask;
                        switch (index % 7) {
                            case 0: {
                                mask = 54;
                                break;
                            }
                            case 1: {
                                mask = 2;
                                break;
                            }
                            case 2: {
                                mask = 2;
                                break;
                            }
                            case 3: {
                                mask = 17;
                                break;
                            }
                            case 4: {
                                mask = 42;
                                break;
                            }
                            case 5: {
                                mask = 122;
                                break;
                            }
                            default: {
                                mask = 121;
                                break;
                            }
                        }
                        chars[index] = (char)(chars[index] ^ (seed ^ mask));
                        ++index;
                    } while (index < chars.length);
                    decoded[count++] = new String(chars).intern();
                    position += partLength;
                    if (position < encodedLength) {
                        partLength = encoded.charAt(position);
                        continue;
                    }
                    if (secondPart) {
                        break;
                    }
                    encoded = "";
                    encodedLength = encoded.length();
                    partLength = '\u001a';
                    position = -1;
                    seed = 91;
                    secondPart = true;
                }
                strings = decoded;
            }
        });
        String storePath = map.get(KeyManagerFactoryBase.strings[3]);
        final String storeType = map.get(KeyManagerFactoryBase.strings[19]);
        KeyManagerFactoryBase.storeMode = storeType;
        if (((!KeyManagerFactoryBase.strings[12].equals(storeType)) ? 0 : 1) != 0 && ((KeyManagerFactoryBase.strings[9].equals(storePath) ^ true) ? 1 : 0) != 0) {
            throw new IllegalArgumentException(KeyManagerFactoryBase.strings[28]);
        }
        if (((KeyManagerFactoryBase.strings[8].equals(storePath) ^ true) ? 1 : 0) != 0) {
            if (storePath.length() == 0) {
                final String emptyPath = "";
                final String baseDir = map.get(KeyManagerFactoryBase.strings[7]);
                final File file = new File(String.valueOf(baseDir) + separator + KeyManagerFactoryBase.strings[5] + separator + KeyManagerFactoryBase.strings[24] + separator + KeyManagerFactoryBase.strings[14]);
                if (fileExists(file)) {
                    storePath = file.getPath();
                }
                else {
                    final File file2 = new File(String.valueOf(baseDir) + separator + KeyManagerFactoryBase.strings[4] + separator + KeyManagerFactoryBase.strings[17] + separator + KeyManagerFactoryBase.strings[18]);
                    if (!fileExists(file2)) {
                        throw new Exception(KeyManagerFactoryBase.strings[22] + file2);
                    }
                    storePath = file2.getPath();
                }
            }
            URL url2 = null;
            try {
                url2 = new URL(storePath);
            }
            catch (MalformedURLException ex) {
                final File file3 = new File(storePath);
                if (!fileExists(file3)) {
                    throw new Exception(KeyManagerFactoryBase.strings[0] + file3);
                }
                url2 = toUri(file3).toURL();
            }
            open = openStream(url2);
        }
        try {
            final String storeProvider = map.get(KeyManagerFactoryBase.strings[32]);
            if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
                SSLLogger.finest(KeyManagerFactoryBase.strings[25] + storePath);
                SSLLogger.finest(KeyManagerFactoryBase.strings[1] + storeType);
                SSLLogger.finest(KeyManagerFactoryBase.strings[10] + storeProvider);
            }
            if (storeType.length() == 0) {
                return store;
            }
            if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
                SSLLogger.finest(KeyManagerFactoryBase.strings[27]);
            }
            if (storeProvider.length() == 0) {
                store = KeyStore.getInstance(storeType);
            }
            else {
                store = KeyStore.getInstance(storeType, storeProvider);
            }
            final String storePassword = map.get(KeyManagerFactoryBase.strings[23]);
            if (storePassword.length() != 0) {
                KeyManagerFactoryBase.password = storePassword.toCharArray();
            }
            if (KeyManagerFactoryBase.strings[12].equals(storeType) && storePassword.equals(KeyManagerFactoryBase.strings[6])) {
                store.load(open, null);
            }
            else {
                store.load(open, KeyManagerFactoryBase.password);
            }
        }
        finally {
            if (open != null) {
                open.close();
            }
        }
        return store;
    }

    static final KeyManager[] createKeyManagers() throws Exception {
        KeyStore loadKeyStore = null;
        try {
            loadKeyStore = loadKeyStore(KeyManagerFactoryBase.strings[15]);
        }
        catch (SecurityException ex) {
            if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
                SSLLogger.finest(KeyManagerFactoryBase.strings[20] + ex);
            }
            throw ex;
        }
        catch (Error error) {
            if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
                SSLLogger.finest(KeyManagerFactoryBase.strings[16] + error);
            }
            throw error;
        }
        catch (RuntimeException ex2) {
            if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
                SSLLogger.finest(KeyManagerFactoryBase.strings[31] + ex2);
            }
            throw ex2;
        }
        catch (Exception ex3) {
            if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
                SSLLogger.finest(KeyManagerFactoryBase.strings[21] + ex3);
            }
            throw new KeyStoreException(KeyManagerFactoryBase.strings[29] + ex3);
        }
        if (SSLLogger.isOn && SSLLogger.isOn(KeyManagerFactoryBase.strings[2])) {
            SSLLogger.finest(KeyManagerFactoryBase.strings[13] + KeyManagerFactory.getDefaultAlgorithm());
        }
        final KeyManagerFactory instance = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        if (KeyManagerFactoryBase.strings[26].equals(KeyManagerFactoryBase.storeMode)) {
            instance.init(loadKeyStore, null);
        }
        else {
            instance.init(loadKeyStore, KeyManagerFactoryBase.password);
        }
        return instance.getKeyManagers();
    }

    private static final String[] strings;

    // Decodes the string table of this class.
    static {
        final String[] decoded = new String[33];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        char partLength = '\u001e';
        int position = -1;
        int seed = 118;
        boolean secondPart = false;
        while (true) {
            ++position;
            final char[] chars = encoded.substring(position, position + partLength).toCharArray();
            int index = 0;
            do {
                int mask;
                switch (index % 7) {
                    case 0: {
                        mask = 22;
                        break;
                    }
                    case 1: {
                        mask = 116;
                        break;
                    }
                    case 2: {
                        mask = 77;
                        break;
                    }
                    case 3: {
                        mask = 14;
                        break;
                    }
                    case 4: {
                        mask = 107;
                        break;
                    }
                    case 5: {
                        mask = 95;
                        break;
                    }
                    default: {
                        mask = 74;
                        break;
                    }
                }
                chars[index] = (char)(chars[index] ^ (seed ^ mask));
                ++index;
            } while (index < chars.length);
            decoded[count++] = new String(chars).intern();
            position += partLength;
            if (position < encodedLength) {
                partLength = encoded.charAt(position);
                continue;
            }
            if (secondPart) {
                break;
            }
            encoded = "";
            encodedLength = encoded.length();
            partLength = '<';
            position = -1;
            seed = 71;
            secondPart = true;
        }
        strings = decoded;
        noneMarker = decoded[8];
        storeTypeName = decoded[12];
        password = null;
    }
    
    public static final class StoreKeyManagerFactory extends KeyManagerFactoryBase
    {
        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException(StoreKeyManagerFactory.strings[0]);
        }
        
        @Override
        protected void engineInit(KeyStore store, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            if (store == null) {
                try {
                    store = loadKeyStore(StoreKeyManagerFactory.strings[5]);
                    password = KeyManagerFactoryBase.password;
                }
                catch (SecurityException ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(StoreKeyManagerFactory.strings[4])) {
                        SSLLogger.finest(StoreKeyManagerFactory.strings[2] + ex);
                    }
                    throw ex;
                }
                catch (Error error) {
                    if (SSLLogger.isOn && SSLLogger.isOn(StoreKeyManagerFactory.strings[4])) {
                        SSLLogger.finest(StoreKeyManagerFactory.strings[3] + error);
                    }
                    throw error;
                }
                catch (RuntimeException ex2) {
                    if (SSLLogger.isOn && SSLLogger.isOn(StoreKeyManagerFactory.strings[4])) {
                        SSLLogger.finest(StoreKeyManagerFactory.strings[1] + ex2);
                    }
                    throw ex2;
                }
                catch (Exception ex3) {
                    if (SSLLogger.isOn && SSLLogger.isOn(StoreKeyManagerFactory.strings[4])) {
                        SSLLogger.finest(StoreKeyManagerFactory.strings[6] + ex3);
                    }
                    throw new KeyStoreException(StoreKeyManagerFactory.strings[7] + ex3);
                }
            }
            this.keyManager = new AliasKeyManager(store, password);
            super.initialized = true;
        }
        
        private static final String[] strings;
        
        // Decodes the string table of this class.
        static {
            final String[] decoded = new String[8];
            int count = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char partLength = '7';
            int position = -1;
            int seed = 29;
            boolean secondPart = false;
            while (true) {
                ++position;
                final char[] chars = encoded.substring(position, position + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0: {
                            mask = 16;
                            break;
                        }
                        case 1: {
                            mask = 79;
                            break;
                        }
                        case 2: {
                            mask = 88;
                            break;
                        }
                        case 3: {
                            mask = 44;
                            break;
                        }
                        case 4: {
                            mask = 113;
                            break;
                        }
                        case 5: {
                            mask = 29;
                            break;
                        }
                        default: {
                            mask = 100;
                            break;
                        }
                    }
                    chars[index] = (char)(chars[index] ^ (seed ^ mask));
                    ++index;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += partLength;
                if (position < encodedLength) {
                    partLength = encoded.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                encoded = "";
                encodedLength = encoded.length();
                partLength = '5';
                position = -1;
                seed = 38;
                secondPart = true;
            }
            strings = decoded;
        }
    }
    
    public static final class BuilderKeyManagerFactory extends KeyManagerFactoryBase
    {
        @Override
        protected void engineInit(ManagerFactoryParameters parameters) throws InvalidAlgorithmParameterException {
            if (!(parameters instanceof KeyStoreBuilderParameters)) {
                throw new InvalidAlgorithmParameterException(BuilderKeyManagerFactory.strings[8]);
            }
            final List<KeyStore.Builder> builders = ((KeyStoreBuilderParameters)parameters).getParameters();
            this.keyManager = new BuilderKeyManager(builders);
            super.initialized = true;
        }
        
        @Override
        protected void engineInit(KeyStore store, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
            if (store == null) {
                try {
                    store = loadKeyStore(BuilderKeyManagerFactory.strings[6]);
                    password = KeyManagerFactoryBase.password;
                }
                catch (SecurityException ex) {
                    if (SSLLogger.isOn && SSLLogger.isOn(BuilderKeyManagerFactory.strings[0])) {
                        SSLLogger.finest(BuilderKeyManagerFactory.strings[1] + ex);
                    }
                    throw ex;
                }
                catch (Error error) {
                    if (SSLLogger.isOn && SSLLogger.isOn(BuilderKeyManagerFactory.strings[0])) {
                        SSLLogger.finest(BuilderKeyManagerFactory.strings[4] + error);
                    }
                    throw error;
                }
                catch (RuntimeException ex2) {
                    if (SSLLogger.isOn && SSLLogger.isOn(BuilderKeyManagerFactory.strings[0])) {
                        SSLLogger.finest(BuilderKeyManagerFactory.strings[2] + ex2);
                    }
                    throw ex2;
                }
                catch (Exception ex3) {
                    if (SSLLogger.isOn && SSLLogger.isOn(BuilderKeyManagerFactory.strings[0])) {
                        SSLLogger.finest(BuilderKeyManagerFactory.strings[3] + ex3);
                    }
                    throw new KeyStoreException(BuilderKeyManagerFactory.strings[7] + ex3);
                }
            }
            try {
                final KeyStore.Builder instance = KeyStore.Builder.newInstance(store, new KeyStore.PasswordProtection(password));
                this.keyManager = new BuilderKeyManager(instance);
            }
            catch (RuntimeException ex4) {
                throw new KeyStoreException(BuilderKeyManagerFactory.strings[5], ex4);
            }
            super.initialized = true;
        }
        
        private static final String[] strings;
        
        // Decodes the string table of this class.
        static {
            final String[] decoded = new String[9];
            int count = 0;
            String encoded = "";
            int encodedLength = encoded.length();
            char partLength = '\n';
            int position = -1;
            int seed = 77;
            boolean secondPart = false;
            while (true) {
                ++position;
                final char[] chars = encoded.substring(position, position + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0: {
                            mask = 100;
                            break;
                        }
                        case 1: {
                            mask = 64;
                            break;
                        }
                        case 2: {
                            mask = 84;
                            break;
                        }
                        case 3: {
                            mask = 34;
                            break;
                        }
                        case 4: {
                            mask = 106;
                            break;
                        }
                        case 5: {
                            mask = 113;
                            break;
                        }
                        default: {
                            mask = 76;
                            break;
                        }
                    }
                    chars[index] = (char)(chars[index] ^ (seed ^ mask));
                    ++index;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                position += partLength;
                if (position < encodedLength) {
                    partLength = encoded.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                encoded = "";
                encodedLength = encoded.length();
                partLength = '\"';
                position = -1;
                seed = 41;
                secondPart = true;
            }
            strings = decoded;
        }
    }
}
