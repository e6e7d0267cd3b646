package com.sysavio.workflow.api;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Abstract HTTP(S) client to perform a GET request.
 */
public abstract class AbstractClientRequest<T> {
  
  protected static final String API_VERSION_HEADER = "X-API-Version";
  protected static final String API_VERSION_V1 = "1";
  
  protected static final int CONNECTION_TIMEOUT = 30 * 1000;
  protected static final int READ_TIMEOUT = 30 * 1000;
    
  /**
   * Holds the most recent parsed response. The paging getters below read from it, so they reflect
   * only the last request made through this instance.
   */
  protected Map<String, Object> responseMap = Collections.emptyMap();
  
  private int lastStatusCode;
  
  // Client keystore information
  private static final String CLIENT_KEY_STORE = "/var/lib/nobody/client_auth_keystore.jks";
  // CMS trust store
  private static final String CMS_TRUST_STORE = "/var/lib/nobody/cms_truststore.jks";
  // File holding the password of both stores
  private static final String KEY_STORE_PASSWORD_FILE = "/var/lib/nobody/keystore.pass";
  // Keystore password, used only when the file cannot be read
  private static final String KEY_STORE_PASSWORD = "<KEY_STORE_PASSWORD>";
  
  private static final Logger LOGGER = Logger.getLogger(AbstractClientRequest.class);
  
  /**
   * Null when the key or trust store could not be loaded. HTTPS connections then keep the
   * platform's default socket factory.
   */
  private static SSLSocketFactory sslSocketFactory;
  
  static {
    try {
      sslSocketFactory = createCustomSocketFactory();
      
    } catch(Exception e) {
      // The failure is logged at debug level only, and the class still loads.
      LOGGER.debug("Cannot create SSLSocketFactory with the reason: " + e.getMessage());
    }
  }
  
  protected AbstractClientRequest() {
  }
  
  /**
   * Returns last status code of the request.
   */
  public int getLastStatusCode() {
    return lastStatusCode;
  }
  
  /**
   * Executes the request. This method must be implemented by subclasses.
   */
  public abstract T execute() throws IOException;
    
  /**
   * Returns URL of the request.
   */
  protected abstract URL url() throws IOException;
 
  /**
   * Sends a request and returns response map.
   */
  protected Map<String, Object> request() throws IOException {
    // The body is fully read before the connection is disconnected in the finally block.
    HttpURLConnection connection = null;
    try {
      connection = connect();
      responseMap = getResources(connection);
    } finally {
      if (connection != null) {
        connection.disconnect();
      }
    }
    return responseMap;
  }
  
  /**
   * Opens HTTP(S) connection to server.
   */
  protected HttpURLConnection connect() throws IOException {
    URL url = url();
    
    LOGGER.debug("Making request to " + url);
    
    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
    if (connection instanceof HttpsURLConnection && sslSocketFactory != null) {
      ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
      LOGGER.debug("Setting certificate info in the request " + url);
    }
    
    // All request settings must come before getResponseCode, which sends the request.
    // HttpURLConnection rejects changes after that.
    connection.setDoInput(true);
    connection.setRequestMethod("GET");
    connection.setConnectTimeout(CONNECTION_TIMEOUT);
    connection.setReadTimeout(READ_TIMEOUT);
    connection.setRequestProperty(API_VERSION_HEADER, API_VERSION_V1);
    
    lastStatusCode = connection.getResponseCode();
    
    LOGGER.debug("Status code " + lastStatusCode);
    
    // Any status of 400 or above becomes an APIException, while every status below 400 is treated
    // as success.
    if (lastStatusCode >= 400) {
      try {
        // The contents might be in JSON format so let's try to parse that
        if ("application/json".equals(connection.getContentType())) {
          // The message is the string form of the "errors" field of the JSON error body.
          throw new APIException(String.valueOf(getResources(connection).get("errors")), lastStatusCode);
        }
        // Otherwise return the whole content
        throw new APIException(read(connection), lastStatusCode);
      } finally {
        connection.disconnect();
      }
    }
    
    return connection;
  }
  
  /**
   * Statuses of 400 and above are read from the error stream, because getInputStream throws for
   * them. Lines are joined without separators, and an empty body gives null.
   */
  protected String read(HttpURLConnection connection) throws IOException {
    InputStream ris = null;
    if (connection.getResponseCode() >= 400) {
      ris = connection.getErrorStream();
    } else {
      ris = connection.getInputStream();
    }
    if (ris == null) {
      return null;
    }
    
    StringBuffer sb = new StringBuffer();
    BufferedReader br = new BufferedReader(new InputStreamReader(ris));
    
    String line;
    try {
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }
    } finally {
      br.close();
    }
    
    if (sb.length() == 0) {
      return null;
    }
    return sb.toString();
  }
  
  /**
   * Returns total number of items that can be fetched.
   */
  protected Integer getTotal() {
    // The casts expect JSON integers small enough for Integer, and a missing key yields null.
    return (Integer) responseMap.get("total");
  }
  
  /**
   * Returns number of items that a client could fetch.
   */
  protected Integer getCount() {
    return (Integer) responseMap.get("count");
  }
  
  /**
   * Returns entity identifier associated with the previous page.
   */
  protected String getPrevPageToken() {
    return (String) responseMap.get("prev");
  }
  
  /**
   * Returns entity identifier associated with the next page.
   */
  protected String getNextPageToken() {
    return (String) responseMap.get("next");
  }
  
  /**
   * Parses the response content into a map.
   */
  private Map<String, Object> getResources(HttpURLConnection connection) throws IOException {
    JsonFactory factory = new JsonFactory();
    ObjectMapper mapper = new ObjectMapper(factory);
    TypeReference<Map<String, Object>> ref = new TypeReference<Map<String, Object>>() { };
    String content = read(connection);
    responseMap = content == null ? Collections.<String, Object>emptyMap() : mapper.<Map<String, Object>>readValue(content, ref);
    
    return responseMap;
  }
  
  /**
   * Creates a new keyStore loaded with provided file and password.
   * This is also used to load TrustStore
   * 
   * @return KeyStore instance
   * @throws Exception
   */
  private static KeyStore loadKeyStore(String storeFormat, String filePath, String password) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(storeFormat);
    FileInputStream fs = null;
    try {
      fs = new FileInputStream(filePath);
      keyStore.load(fs, password.toCharArray());
    } finally {
      if (fs != null) {
        try {
          fs.close();
        } catch (Exception e) {
          // A close failure is ignored so it cannot replace the result of the load.
          ;
        }
      }
    }
    return keyStore;
  }
  
  /**
   * Creates a new KeyManagerFactory, loaded with the provided file and password, to be used by the 
   * SSLContext
   * 
   * @return KeyManagerFactory
   * @throws Exception
   */
  private static KeyManagerFactory createKeyManagerFactory(String storeFormat, String filePath, String password) throws Exception {
    // One password is used both for the store and for the private keys inside it.
    KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);
    KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
    keyManagerFactory.init(keyStore, password.toCharArray());
    return keyManagerFactory;
  }
  
  /**
   * Creates a new TrustManagerFactory, loaded with a TrustStore from the provided file 
   * 
   * @return TrustManagerFactory
   * @throws Exception
   */
  private static TrustManagerFactory createTrustManagerFactory(String storeFormat, String filePath, String password) throws Exception {
    KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);
    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
    trustManagerFactory.init(keyStore);
    return trustManagerFactory;
  }
  
  private static String getKeyStorePassword() {
    try {
      // Trimming drops a trailing newline from the file.
      return FileUtils.readFileToString(new File(KEY_STORE_PASSWORD_FILE)).trim();
    } catch (IOException e) {
      return KEY_STORE_PASSWORD;
    }
  }
  
  /**
   * Creates a new SSLSocketFactory, loaded with the provided keystore, truststore and algorithm.
   * 
   * @return SSLSocketFactory
   * @throws Exception
   */
  private static SSLSocketFactory createCustomSocketFactory() throws Exception {
    String password = getKeyStorePassword();
    KeyManagerFactory keyManagerFactory = createKeyManagerFactory("JKS", CLIENT_KEY_STORE, password);
    TrustManagerFactory trustManagerFactory = createTrustManagerFactory("JKS", CMS_TRUST_STORE, password);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), new SecureRandom());
    return context.getSocketFactory();
  }
  
}
