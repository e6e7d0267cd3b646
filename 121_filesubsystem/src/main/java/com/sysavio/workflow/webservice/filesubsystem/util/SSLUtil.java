/*
 * Builds a single TLS socket factory for outgoing client-authenticated connections from a JKS
 * keystore and truststore in a fixed directory, both opened with one password read from a file.
 * getInstance lazily creates the one instance, whose constructor calls createSocketFactory once;
 * that chains loadKeyStore through the key and trust manager factory helpers into an SSLContext.
 * If any step throws, the failure is only logged and getSslSocketFactory returns null. A separate
 * static check reports whether a request carries a non-blank client certificate fingerprint
 * header.
 */
package com.sysavio.workflow.webservice.filesubsystem.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class SSLUtil
{
   /**
    * HTTP x509 certificate fingerprint header field name.
    */
   public static final String SSL_FINGERPRINT_HEADER = "X-SSL-Client-FINGERPRINT";

   private static Logger logger = Logger.getLogger(SSLUtil.class);

   private static final String SECURITY_DIR = "/var/lib/nobody";
   private static final String KEYSTORE_FILE = SECURITY_DIR + "/client_auth_keystore.jks";
   private static final String TRUSTSTORE_FILE = SECURITY_DIR + "/cms_truststore.jks";
   private static final String KEYSTORE_PASSWORD_FILE = SECURITY_DIR + "/keystore.pass";

   private static final String TRUST_INSTANCE_SUN_X509 = "SunX509";
   private static final String SSL_INSTANCE_TLS = "TLS";
   private static final String STORE_FORMAT_JKS = "JKS";

   /**
    * Singleton instance.
    */
   private static SSLUtil instance;

   /**
    * Cached keystore password.
    */
   private String password = "";

   /**
    * SSL socket factory.
    */
   private SSLSocketFactory sslSocketFactory;

   /**
    * Synchronized so that concurrent first calls create only one instance and read the store files
    * once.
    */
   public static synchronized SSLUtil getInstance()
   {
      if (instance == null)
      {
         instance = new SSLUtil();
      }
      return instance;
   }

   private SSLUtil()
   {
      super();
      try
      {
         // The factory is built only here; if this throws, the field stays null for the life of
         // the singleton.
         sslSocketFactory = createSocketFactory();
      }
      catch (Exception e)
      {
         logger.warn("Cannot initialize SSLUtil", e);
      }
   }

   public KeyStore loadKeyStore(String storeFormat, String filePath, String password) throws Exception
   {
      KeyStore keyStore = KeyStore.getInstance(storeFormat);
      FileInputStream fs = null;
      try
      {
         fs = new FileInputStream(filePath);
         // A null password fails here with a NullPointerException, before the store is read.
         keyStore.load(fs, password.toCharArray());
      }
      finally
      {
         // fs is still null when opening the file failed; close errors are ignored so the load
         // result or its exception is what reaches the caller.
         if (fs != null)
         {
            try
            {
               fs.close();
            }
            catch (Exception ignore)
            {
            }
         }
      }
      return keyStore;
   }

   public KeyManagerFactory createKeyManagerFactory(String storeFormat, String filePath, String password) throws Exception
   {
      KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(TRUST_INSTANCE_SUN_X509);
      // The same password unlocks both the store and the private keys inside it.
      keyManagerFactory.init(keyStore, password.toCharArray());
      return keyManagerFactory;
   }

   public TrustManagerFactory createTrustManagerFactory(String storeFormat, String filePath, String password) throws Exception
   {
      KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TRUST_INSTANCE_SUN_X509);
      // Trust managers need no key password; the password was only used to load the store.
      trustManagerFactory.init(keyStore);
      return trustManagerFactory;
   }

   public SSLSocketFactory createSocketFactory() throws Exception
   {
      KeyManagerFactory kmf = createKeyManagerFactory(STORE_FORMAT_JKS, KEYSTORE_FILE, getKeystorePassword());
      // The second getKeystorePassword call returns the value cached by the first.
      TrustManagerFactory tmf = createTrustManagerFactory(STORE_FORMAT_JKS, TRUSTSTORE_FILE, getKeystorePassword());
      SSLContext context = SSLContext.getInstance(SSL_INSTANCE_TLS);
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), new SecureRandom());
      return context.getSocketFactory();
   }

   private String getKeystorePassword()
   {
      // An empty string marks the password as not yet read; after an IOException it stays empty,
      // so the stores are opened with an empty password and each later call reads the file again.
      if (password.isEmpty())
      {
         try
         {
            password = FileUtils.readFileToString(new File(KEYSTORE_PASSWORD_FILE)).trim();
         }
         catch (IOException e)
         {
            logger.warn("Cannot find password for keystore on the system");
         }
      }
      return password;
   }

   public SSLSocketFactory getSslSocketFactory()
   {
      return sslSocketFactory;
   }

   public static boolean hasSSLFingerPrint(HttpServletRequest request)
   {
      String fingerPrint = (request == null) ? null : request.getHeader(SSL_FINGERPRINT_HEADER);
      // A header of only spaces counts as absent, since it trims to "".
      return fingerPrint != null && !"".equals(fingerPrint.trim());
   }
}
