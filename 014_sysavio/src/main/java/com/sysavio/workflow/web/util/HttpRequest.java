/*
 * Sends one HTTP request per call to a fixed URL and keeps the response status for getStatus.
 * Chained setters choose the method (GET by default), the Accept value and the credentials. read
 * and write each open a fresh connection through connect and disconnect it in a finally block.
 * connect picks one way to authenticate, in this order: a shared client-certificate TLS socket
 * factory, then a Basic header, then a Bearer header. The factory is built once when the class
 * loads, from two JKS stores that share one password; if that fails it stays null and requests use
 * header authentication.
 */
package com.sysavio.workflow.web.util;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class HttpRequest
{
   /**
    * Key store with the client's own key, offered to the server during the TLS handshake.
    */
   private static final String CLIENT_KEY_STORE = "/var/lib/nobody/client_auth_keystore.jks";
   /**
    * Trust store whose certificates decide which server certificates the TLS context accepts.
    */
   private static final String CMS_TRUST_STORE = "/var/lib/nobody/cms_truststore.jks";
   /**
    * The password of both stores is read from this file; the built-in value is used only when the
    * file cannot be read.
    */
   private static final String KEY_STORE_PASSWORD_FILE = "/var/lib/nobody/keystore.pass";
   private static final String KEY_STORE_PASSWORD = "KEY_STORE_PASSWORD_PLACEHOLDER";

   private final URL url;
   private Credentials credentials;
   private String method;
   /**
    * Both timeouts are in milliseconds, so 30000 is 30 seconds; no setter changes them.
    */
   private int connectionTimeout = 30000;
   private int readTimeout = 30000;
   private String accept;
   /**
    * Stays 0 until a request has received a response; each call overwrites it.
    */
   private int status;

   private static final Logger logger = Logger.getLogger(HttpRequest.class);
   /**
    * Shared by every instance; null when createCustomSocketFactory threw, which connect checks
    * before using it.
    */
   private static SSLSocketFactory sslSocketFactory;
   static
   {
      try
      {
         sslSocketFactory = createCustomSocketFactory();
      }
      catch (final Exception e)
      {
         // The failure is only logged, so the class still loads and certificate authentication is
         // quietly skipped.
         logger.debug("Cannot create SSLSocketFactory with the reason: " + e.getMessage());
      }
   }

   public HttpRequest(final URL url)
   {
      this.url = Preconditions.checkNotNull(url);
      method = "GET";
   }

   public HttpRequest method(final String method)
   {
      this.method = Preconditions.checkNotNull(method);
      return this;
   }

   public HttpRequest accept(final String type)
   {
      accept = Preconditions.checkNotNull(type);
      return this;
   }

   public HttpRequest credentials(final Credentials credentials)
   {
      this.credentials = Preconditions.checkNotNull(credentials);
      return this;
   }

   public int getStatus()
   {
      return status;
   }

   public String read() throws IOException
   {
      HttpURLConnection connection = null;
      try
      {
         connection = connect();
         // The code is stored before the body is read, because getInputStream throws IOException
         // for error statuses and the status would otherwise be lost.
         status = connection.getResponseCode();
         logger.debug("Status code " + status);
         return read(connection);
      }
      finally
      {
         if (connection != null)
         {
            // Runs on success and on failure, so the connection is released even when reading
            // throws.
            connection.disconnect();
         }
      }
   }

   public void write(final String string) throws IOException
   {
      HttpURLConnection connection = null;
      try
      {
         connection = connect();
         this.write(connection, string);
         status = connection.getResponseCode();
         logger.debug("Status code " + status);
      }
      finally
      {
         if (connection != null)
         {
            connection.disconnect();
         }
      }
   }

   private HttpURLConnection connect() throws IOException
   {
      logger.debug("Making request to " + url);
      final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      // credentials must be set before read or write, or this line throws NullPointerException.
      // The branches exclude each other: when the certificate is used, no Authorization header is
      // sent.
      if (connection instanceof HttpsURLConnection && credentials.isUseSSLCert()
            && sslSocketFactory != null)
      {
         ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
      }
      else if (credentials.getBasicAuthCreds() != null)
      {
         connection.setRequestProperty("Authorization", "Basic "
               + credentials.getBasicAuthCreds());
      }
      else if (credentials.getOAuth2Token() != null)
      {
         connection.setRequestProperty("Authorization", "Bearer " + credentials.getOAuth2Token());
      }
      connection.setRequestProperty("Accept", accept);
      connection.setRequestProperty("Content-Type", accept);
      connection.setDoOutput(true);
      // An unknown method name makes setRequestMethod throw ProtocolException here, not in
      // method().
      connection.setRequestMethod(method);
      connection.setConnectTimeout(connectionTimeout);
      connection.setReadTimeout(readTimeout);

      return connection;
   }

   private String read(final HttpURLConnection connection) throws IOException
   {
      final InputStream ris = connection.getInputStream();
      final StringBuffer sb = new StringBuffer();
      String line;
      // The reader decodes with the platform's default charset.
      final BufferedReader br = new BufferedReader(new InputStreamReader(ris));
      while ((line = br.readLine()) != null)
      {
         // readLine drops line endings, so a body "a\nb" comes back as "ab".
         sb.append(line);
      }
      // An empty body yields null rather than an empty string.
      if (sb.length() == 0)
         return null;
      else
         return sb.toString();
   }

   private void write(final HttpURLConnection connection, final String string) throws IOException
   {
      OutputStreamWriter w = new OutputStreamWriter(connection.getOutputStream());
      try
      {
         w = new OutputStreamWriter(connection.getOutputStream());
         w.write(string);
         w.flush();
      }
      finally
      {
         if (w != null)
         {
            w.close();
         }
      }

      status = connection.getResponseCode();
      logger.debug("Status code " + status);
   }

   private static KeyStore loadKeyStore(final String storeFormat, final String filePath,
         final String password) throws Exception
   {
      final KeyStore keyStore = KeyStore.getInstance(storeFormat);
      FileInputStream fs = null;
      try
      {
         fs = new FileInputStream(filePath);
         // A wrong password makes load throw, which fails the whole factory build.
         keyStore.load(fs, password.toCharArray());
      }
      finally
      {
         if (fs != null)
         {
            try
            {
               // A failure to close is ignored so that it cannot hide the result or an earlier
               // exception.
               fs.close();
            }
            catch (final Exception ex)
            {
               // Nothing to do here...
            }
         }
      }
      return keyStore;
   }

   private static KeyManagerFactory createKeyManagerFactory(final String storeFormat,
         final String filePath, final String password) throws Exception
   {
      final KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);

      final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
      // The same password unlocks both the store and the private keys inside it.
      keyManagerFactory.init(keyStore, password.toCharArray());
      return keyManagerFactory;
   }

   private static TrustManagerFactory createTrustManagerFactory(final String storeFormat,
         final String filePath, final String password) throws Exception
   {
      final KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);

      final TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
      // Trust decisions need only the certificates, so no password is passed.
      trustManagerFactory.init(keyStore);
      return trustManagerFactory;
   }

   private static String getKeyStorePassword()
   {
      try
      {
         // Trimming drops a trailing newline from the file.
         return FileUtils.readFileToString(new File(KEY_STORE_PASSWORD_FILE)).trim();
      }
      catch (final IOException e)
      {
         // Used when the password file is missing or unreadable.
         return KEY_STORE_PASSWORD;
      }
   }

   private static SSLSocketFactory createCustomSocketFactory() throws Exception
   {
      // One password is read and used for the client key store and the trust store.
      final String password = getKeyStorePassword();
      final KeyManagerFactory keyManagerFactory = createKeyManagerFactory("JKS",
            CLIENT_KEY_STORE, password);
      final TrustManagerFactory trustManagerFactory = createTrustManagerFactory("JKS",
            CMS_TRUST_STORE, password);
      final SSLContext context = SSLContext.getInstance("TLS");
      // Combines client keys and trusted certificates in a single TLS context whose socket factory
      // connect installs.
      context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(),
            new SecureRandom());
      return context.getSocketFactory();
   }
}
