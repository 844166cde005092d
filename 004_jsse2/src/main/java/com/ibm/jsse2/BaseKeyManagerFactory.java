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

abstract class BaseKeyManagerFactory extends KeyManagerFactorySpi
{
   X509ExtendedKeyManager keyManager;
   boolean initialized;
   private static char[] password;
   private static String storeType;
   private static final String noStreamLocation;
   private static final String nullPasswordType;
   private static final String[] stringTable;

   static {
      // Decodes the string table: length-prefixed entries in two parts, each XOR-masked per position
      String[] table = new String[33];
      int count = 0;
      String data = "";
      int dataLength = data.length();
      char entryLength = '\u0004';
      int position = -1;
      int key = 57;
      boolean lastPart = false;
      while (true) {
         position++;
         char[] chars = data.substring(position, position + entryLength).toCharArray();
         int index = 0;
         do {
            int mask;
            switch (index % 7) {
            case 0:
               mask = 33;
               break;
            case 1:
               mask = 45;
               break;
            case 2:
               mask = 94;
               break;
            case 3:
               mask = 63;
               break;
            case 4:
               mask = 95;
               break;
            case 5:
               mask = 97;
               break;
            default:
               mask = 125;
               break;
            }
            chars[index] = (char)(chars[index] ^ (key ^ mask));
            index++;
         } while (index < chars.length);
         table[count++] = new String(chars).intern();
         if ((position += entryLength) < dataLength) {
            entryLength = data.charAt(position);
            continue;
         }
         if (lastPart) {
            break;
         }
         data = "";
         dataLength = data.length();
         entryLength = '\f';
         position = -1;
         key = 84;
         lastPart = true;
      }
      stringTable = table;
      noStreamLocation = stringTable[0];
      nullPasswordType = stringTable[31];
      password = null;
   }

   private static Exception wrapException(Exception param0) {
      return param0;
   }

   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
      throw (T)error;
   }

   @Override
   protected KeyManager[] engineGetKeyManagers() {
      try {
         try {
            if (!this.initialized) {
               throw new IllegalStateException(stringTable[17]);
            }
         } catch(IllegalStateException e) {
            throw wrapException(e);
         }

         return new KeyManager[]{this.keyManager};
      } catch(Throwable e) {
         throw sneakyThrow(e);
      }
   }

   static boolean fileExists(final File file) {
      return (Boolean)AccessController.doPrivileged(new PrivilegedAction() {
         @Override
         public Object run() {
            return file.exists()?new Boolean(true):new Boolean(false);
         }
      });
   }

   static URI fileToUri(final File file) throws Exception {
      return (URI)AccessController.doPrivileged(new PrivilegedExceptionAction() {
         @Override
         public Object run() throws IOException {
            return file.toURI();
         }
      });
   }

   static InputStream openUrlStream(final URL fileURL) throws Exception {
      return (InputStream)AccessController.doPrivileged(new PrivilegedExceptionAction() {
         @Override
         public Object run() throws IOException {
            return fileURL.openStream();
         }
      });
   }

   static KeyStore loadKeyStore(String type) throws Exception {
      KeyStore keyStore = null;
      String storeLocation = null;
      String storePassword = null;
      InputStream is = null;
      String defaultType = stringTable[29];
      final Map props = new HashMap();
      final String fileSeparator = File.separator;
      AccessController.doPrivileged(new PrivilegedExceptionAction() {
         private static final String[] propertyNames;

         static {
            // Decodes the property name table: length-prefixed entries in two parts, each XOR-masked per position
            String[] table = new String[11];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            char entryLength = '\b';
            int position = -1;
            int key = 23;
            boolean lastPart = false;
            while (true) {
               position++;
               char[] chars = data.substring(position, position + entryLength).toCharArray();
               int index = 0;
               do {
                  int mask;
                  switch (index % 7) {
                  case 0:
                     mask = 125;
                     break;
                  case 1:
                     mask = 110;
                     break;
                  case 2:
                     mask = 37;
                     break;
                  case 3:
                     mask = 76;
                     break;
                  case 4:
                     mask = 27;
                     break;
                  case 5:
                     mask = 56;
                     break;
                  default:
                     mask = 11;
                     break;
                  }
                  chars[index] = (char)(chars[index] ^ (key ^ mask));
                  index++;
               } while (index < chars.length);
               table[count++] = new String(chars).intern();
               if ((position += entryLength) < dataLength) {
                  entryLength = data.charAt(position);
                  continue;
               }
               if (lastPart) {
                  break;
               }
               data = "";
               dataLength = data.length();
               entryLength = '\u000e';
               position = -1;
               key = 113;
               lastPart = true;
            }
            propertyNames = table;
         }

         @Override
         public Object run() throws Exception {
            props.put(propertyNames[7], System.getProperty(propertyNames[3], ""));
            props.put(propertyNames[0], System.getProperty(propertyNames[8]));
            props.put(propertyNames[1], System.getProperty(propertyNames[10], KeyStore.getDefaultType()));
            props.put(propertyNames[2], System.getProperty(propertyNames[5], ""));
            props.put(propertyNames[9], System.getProperty(propertyNames[6], propertyNames[4]));
            return null;
         }
      });
      storeLocation = (String)props.get(stringTable[14]);
      type = (String)props.get(stringTable[10]);
      storeType = type;

      if (stringTable[27].equals(type)) {
         if(!stringTable[2].equals(storeLocation)) {
            throw new IllegalArgumentException(stringTable[11]);
         }
      }

      if (!stringTable[0].equals(storeLocation)) {
         if (storeLocation.length() == 0) {
            String fallbackLocation = "";
            String userHome = (String) props.get(stringTable[9]);
            File fallbackKeyStore = new File(userHome + fileSeparator + stringTable[12] + fileSeparator + stringTable[23] + fileSeparator + stringTable[4]);
            if (fileExists(fallbackKeyStore)) {
               storeLocation = fallbackKeyStore.getPath();
            } else {
               fallbackKeyStore = new File(userHome + fileSeparator + stringTable[24] + fileSeparator + stringTable[19] + fileSeparator + stringTable[20]);
               if (fileExists(fallbackKeyStore)) {
                  storeLocation = fallbackKeyStore.getPath();
               } else {
                  throw new Exception(stringTable[16] + fallbackKeyStore);
               }
            }
         }

         URL url = null;

         try {
            url = new URL(storeLocation);
         } catch (MalformedURLException e_) {
            File keyStoreFile = new File(storeLocation);

            try {
               if (!fileExists(keyStoreFile)) {
                  throw new Exception(stringTable[5] + keyStoreFile);
               }
            } catch (MalformedURLException e) {
               throw wrapException(e);
            }

            url = fileToUri(keyStoreFile).toURL();
         }

         is = openUrlStream(url);
      }

      try {
         String provider = (String)props.get(stringTable[26]);

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[7])) {
               SSLLogger.finest(stringTable[30] + storeLocation);
               SSLLogger.finest(stringTable[28] + type);
               SSLLogger.finest(stringTable[18] + provider);
            }
         }

         if (type.length() == 0) {
            return keyStore;
         }

         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[25])) {
               SSLLogger.finest(stringTable[21]);
            }
         }

         if (provider.length() == 0) {
            keyStore = KeyStore.getInstance(type);
         } else {
            keyStore = KeyStore.getInstance(type, provider);
         }

         storePassword = (String)props.get(stringTable[6]);

         if (storePassword.length() != 0) {
            password = storePassword.toCharArray();
         }

         if (stringTable[31].equals(type)) {
            if (storePassword.equals(stringTable[22])) {
               keyStore.load(is, null);
               return keyStore;
            }
         }

         keyStore.load(is, password);
      } finally {
         if (is != null) {
            is.close();
            is = null;
         }
      }

      return keyStore;
   }

   static final KeyManager[] createKeyManagers() throws Exception {
      KeyStore keyStore = null;

      try {
         keyStore = loadKeyStore(stringTable[25]);
      } catch (SecurityException ex) {
         try {
            if (SSLLogger.isOn) {
               if (SSLLogger.isOn(stringTable[25])) {
                  SSLLogger.finest(stringTable[8] + ex);
               }
            }
         } catch (SecurityException e) {
            throw wrapException(e);
         }

         throw ex;
      } catch (Error e) {
         try {
            if (SSLLogger.isOn) {
               if (SSLLogger.isOn(stringTable[25])) {
                  SSLLogger.finest(stringTable[15] + e);
               }
            }
         } catch (SecurityException e2) {
            throw wrapException(e2);
         }

         throw e;
      } catch (RuntimeException e) {
         try {
            if (SSLLogger.isOn) {
               if (SSLLogger.isOn(stringTable[25])) {
                  SSLLogger.finest(stringTable[1] + e);
               }
            }
         } catch (SecurityException e_) {
            throw wrapException(e_);
         }

         throw e;
      } catch (Exception e) {
         try {
            if (SSLLogger.isOn) {
               if (SSLLogger.isOn(stringTable[25])) {
                  SSLLogger.finest(stringTable[3] + e);
               }
            }
         } catch (SecurityException e_) {
            throw wrapException(e_);
         }

         throw new KeyStoreException(stringTable[13] + e);
      }

      try {
         if (SSLLogger.isOn) {
            if (SSLLogger.isOn(stringTable[25])) {
               SSLLogger.finest(stringTable[32] + KeyManagerFactory.getDefaultAlgorithm());
            }
         }
      } catch (SecurityException e) {
         throw wrapException(e);
      }

      KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

      try {
         if (stringTable[31].equals(storeType)) {
            factory.init(keyStore, null);
         } else {
            factory.init(keyStore, password);
         }
      } catch (SecurityException e) {
         throw wrapException(e);
      }

      return factory.getKeyManagers();
   }

   public static final class KeyStoreBuilderKeyManagerFactory extends BaseKeyManagerFactory
   {
      private static final String[] messages;

      @Override
      protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
         try {
            if (ks == null) {
               try {
                  ks = loadKeyStore(messages[8]);
                  password = BaseKeyManagerFactory.password;
               } catch (SecurityException ex) {
                  try {
                     if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(messages[0])) {
                           SSLLogger.finest(messages[7] + ex);
                        }
                     }
                  } catch (SecurityException e) {
                     throw wrapException2(e);
                  }

                  throw ex;
               } catch (Error e) {
                  try {
                     if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(messages[0])) {
                           SSLLogger.finest(messages[6] + e);
                        }
                     }
                  } catch (SecurityException e2) {
                     throw wrapException2(e2);
                  }

                  throw e;
               } catch (RuntimeException e) {
                  try {
                     if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(messages[0])) {
                           SSLLogger.finest(messages[4] + e);
                        }
                     }
                  } catch (SecurityException e_) {
                     throw wrapException2(e_);
                  }

                  throw e;
               } catch (Exception e) {
                  try {
                     if (SSLLogger.isOn) {
                        if (SSLLogger.isOn(messages[0])) {
                           SSLLogger.finest(messages[3] + e);
                        }
                     }
                  } catch (SecurityException e_) {
                     throw wrapException2(e_);
                  }

                  throw new KeyStoreException(messages[2] + e);
               }
            }

            try {
               KeyStore.Builder builder = KeyStore.Builder.newInstance(ks, new KeyStore.PasswordProtection(password));
               keyManager = new BuilderKeyManager(builder);
            } catch (RuntimeException e) {
               throw new KeyStoreException(messages[5], e);
            }

            initialized = true;
         } catch (Throwable e) {
            throw sneakyThrow(e);
         }
      }

      @Override
      protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
         try {
            try {
               if(!(spec instanceof KeyStoreBuilderParameters)) {
                  throw new InvalidAlgorithmParameterException(messages[1]);
               }
            } catch (InvalidAlgorithmParameterException e) {
               throw wrapException2(e);
            }

            List builderParameters = ((KeyStoreBuilderParameters)spec).getParameters();
            keyManager = new BuilderKeyManager(builderParameters);
            initialized = true;
         } catch (Throwable e) {
            throw sneakyThrow(e);
         }
      }

      private static Exception wrapException2(Exception param0) {
         return param0;
      }

      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T {
         throw (T)error;
      }

      static {
         // Decodes the message table: length-prefixed entries in two parts, each XOR-masked per position
         String[] table = new String[9];
         int count = 0;
         String data = "";
         int dataLength = data.length();
         char entryLength = '\n';
         int position = -1;
         int key = 85;
         boolean lastPart = false;
         while (true) {
            position++;
            char[] chars = data.substring(position, position + entryLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch (index % 7) {
               case 0:
                  mask = 88;
                  break;
               case 1:
                  mask = 57;
                  break;
               case 2:
                  mask = 50;
                  break;
               case 3:
                  mask = 23;
                  break;
               case 4:
                  mask = 80;
                  break;
               case 5:
                  mask = 61;
                  break;
               default:
                  mask = 4;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (key ^ mask));
               index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += entryLength) < dataLength) {
               entryLength = data.charAt(position);
               continue;
            }
            if (lastPart) {
               break;
            }
            data = "";
            dataLength = data.length();
            entryLength = '4';
            position = -1;
            key = 27;
            lastPart = true;
         }
         messages = table;
      }
   }

   public static final class KeyStoreKeyManagerFactory extends BaseKeyManagerFactory
   {
      private static final String[] messages;

      @Override
      protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
         if(ks == null) {
            try {
               ks = loadKeyStore(messages[4]);
               password = BaseKeyManagerFactory.password;
            } catch (SecurityException ex) {
               try {
                  if (SSLLogger.isOn) {
                     if (SSLLogger.isOn(messages[0])) {
                        SSLLogger.finest(messages[2] + ex);
                     }
                  }
               } catch (SecurityException e) {
                  throw wrapSecurityException(e);
               }

               throw ex;
            } catch (Error e) {
               try {
                  if (SSLLogger.isOn) {
                     if (SSLLogger.isOn(messages[0])) {
                        SSLLogger.finest(messages[1] + e);
                     }
                  }
               } catch (SecurityException e2) {
                  throw wrapSecurityException(e2);
               }

               throw e;
            } catch (RuntimeException e) {
               try {
                  if (SSLLogger.isOn) {
                     if (SSLLogger.isOn(messages[0])) {
                        SSLLogger.finest(messages[6] + e);
                     }
                  }
               } catch (SecurityException e_) {
                  throw wrapSecurityException(e_);
               }

               throw e;
            } catch (Exception e) {
               try {
                  if (SSLLogger.isOn) {
                     if (SSLLogger.isOn(messages[0])) {
                        SSLLogger.finest(messages[5] + e);
                     }
                  }
               } catch (SecurityException e_) {
                  throw wrapSecurityException(e_);
               }

               throw new KeyStoreException(messages[7] + e);
            }
         }

         keyManager = new AliasKeyManager(ks, (char[])password);
         initialized = true;
      }

      @Override
      protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
         throw new InvalidAlgorithmParameterException(messages[3]);
      }

      private static SecurityException wrapSecurityException(SecurityException param0) {
         return param0;
      }

      static {
         // Decodes the message table: length-prefixed entries in two parts, each XOR-masked per position
         String[] table = new String[8];
         int count = 0;
         String data = "";
         int dataLength = data.length();
         char entryLength = '\n';
         int position = -1;
         int key = 10;
         boolean lastPart = false;
         while (true) {
            position++;
            char[] chars = data.substring(position, position + entryLength).toCharArray();
            int index = 0;
            do {
               int mask;
               switch (index % 7) {
               case 0:
                  mask = 37;
                  break;
               case 1:
                  mask = 76;
                  break;
               case 2:
                  mask = 43;
                  break;
               case 3:
                  mask = 93;
                  break;
               case 4:
                  mask = 62;
                  break;
               case 5:
                  mask = 75;
                  break;
               default:
                  mask = 97;
                  break;
               }
               chars[index] = (char)(chars[index] ^ (key ^ mask));
               index++;
            } while (index < chars.length);
            table[count++] = new String(chars).intern();
            if ((position += entryLength) < dataLength) {
               entryLength = data.charAt(position);
               continue;
            }
            if (lastPart) {
               break;
            }
            data = "";
            dataLength = data.length();
            entryLength = '<';
            position = -1;
            key = 58;
            lastPart = true;
         }
         messages = table;
      }
   }
}
