/*
 * Sends one HTTP request per call and reports its status code, through a fluent builder. The
 * constructor fixes the URL and defaults the method to GET, and the chained setters return the
 * same instance. Each read or write opens a new connection in connect, picks one form of
 * authentication, records the response code in status and disconnects. A client-certificate socket
 * factory is built once, when the class loads, from two key stores that share a password read from
 * a file. If that build fails, the factory stays null and HTTPS requests fall back to header
 * authentication.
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

/**
 * Make http requests with the ability to secure the request and read the response.
 * In case of https with SSL certificate use enabled in the credentials, the request uses an SSLSocketFactory
 * built from the client_auth_keystore and cms_truststore.
 * 
 */
public class HttpRequest {
    /**
     * The key store supplies the client certificate presented during the TLS handshake, and the
     * trust store decides which server certificates are accepted.
     */
    private static final String CLIENT_KEY_STORE = "/var/lib/nobody/client_auth_keystore.jks";
    private static final String CMS_TRUST_STORE = "/var/lib/nobody/cms_truststore.jks";
    /**
     * The password of both stores is read from this file; the built-in value is used only when the
     * file cannot be read.
     */
    private static final String KEY_STORE_PASSWORD_FILE = "/var/lib/nobody/keystore.pass";
    private static final String KEY_STORE_PASSWORD = "<KEYSTORE_PASSWORD>";

    private final URL url;
    private Credentials credentials;
    private String method;
    /**
     * Both timeouts are in milliseconds, so 30 seconds each. No setter exists, so every connection
     * gets these values.
     */
    private int connectionTimeout = 30000;
    private int readTimeout = 30000;
    private String accept;
    /**
     * Holds the response code of the most recent read or write on this instance, and stays 0 until
     * one has run.
     */
    private int status;

    private static final Logger logger = Logger.getLogger(HttpRequest.class);
    /**
     * Shared by every instance. It is null when building it failed, and connect then skips
     * certificate authentication.
     */
    private static SSLSocketFactory sslSocketFactory;

    static {
        try {
            // Runs once, at class load. A failure is only logged at debug level and does not fail
            // class initialisation, so plain HTTP requests still work without the store files.
            sslSocketFactory = createCustomSocketFactory();
        } catch (Exception e) {
            logger.debug("Cannot create SSLSocketFactory with the reason: " + e.getMessage());
        }
    }

    public HttpRequest(URL url) {
        // checkNotNull returns its argument, so a null URL fails here with a NullPointerException
        // instead of later in connect.
        this.url = Preconditions.checkNotNull(url);
        method = "GET";
    }

    public HttpRequest method(String method) {
        this.method = Preconditions.checkNotNull(method);
        return this;
    }

    public HttpRequest accept(String type) {
        this.accept = Preconditions.checkNotNull(type);
        return this;
    }

    /**
     * Must be called before read or write, because connect dereferences credentials
     * unconditionally.
     */
    public HttpRequest credentials(Credentials credentials) {
        this.credentials = Preconditions.checkNotNull(credentials);
        return this;
    }

    public int getStatus() {
        return status;
    }

    /**
     * The status is stored before the body is read. If getInputStream then throws, as
     * HttpURLConnection does for error responses, the caller can still inspect getStatus, and the
     * finally block still disconnects.
     */
    public String read() throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = connect();
            status = connection.getResponseCode();
            logger.debug("Status code " + status);
            return read(connection);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Sends the body and records the response code, but never reads the response body.
     */
    public void write(String string) throws IOException {
        HttpURLConnection connection = null;

        try {
            connection = connect();
            write(connection, string);
            status = connection.getResponseCode();
            logger.debug("Status code " + status);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private HttpURLConnection connect() throws IOException {
        logger.debug("Making request to " + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

        // Only one scheme is applied, tried in order. For example, an HTTPS URL with useSSLCert
        // set and a built factory gets the certificate, and basic or bearer credentials are
        // ignored. The same URL with a null factory falls through to basic, then bearer.
        if ((connection instanceof HttpsURLConnection) && credentials.isUseSSLCert() && sslSocketFactory != null) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(sslSocketFactory);
        } else if (credentials.getBasicAuthCreds() != null) {
            // The credential string is appended unchanged, so any encoding the Basic scheme
            // requires must already be applied.
            connection.setRequestProperty("Authorization", "Basic " + credentials.getBasicAuthCreds());
        } else if (credentials.getOAuth2Token() != null) {
            connection.setRequestProperty("Authorization", "Bearer " + credentials.getOAuth2Token());
        }

        connection.setRequestProperty("Accept", accept);
        // The accept value is reused as Content-Type, so both headers always carry the same media
        // type.
        connection.setRequestProperty("Content-Type", accept);

        // Output is enabled on every connection so that write can obtain the output stream.
        connection.setDoOutput(true);
        connection.setRequestMethod(method);

        connection.setConnectTimeout(connectionTimeout);
        connection.setReadTimeout(readTimeout);

        return connection;
    }

    /**
     * Lines are concatenated without separators, so a body of "a\nb\n" becomes "ab". An empty body
     * yields null rather than an empty string.
     */
    private String read(HttpURLConnection connection) throws IOException {
        InputStream ris = connection.getInputStream();
        StringBuffer sb = new StringBuffer();

        // No charset is given, so the platform default decodes the response.
        BufferedReader br = new BufferedReader(new InputStreamReader(ris));
        String line;
        while ((line = br.readLine()) != null) {
            sb.append(line);
        }

        if (sb.length() == 0) {
            return null;
        }
        return sb.toString();
    }

    private void write(HttpURLConnection connection, String string) throws IOException {
        OutputStreamWriter w = new OutputStreamWriter(connection.getOutputStream());
        try {
            w = new OutputStreamWriter(connection.getOutputStream());
            w.write(string);
            w.flush();
        } finally {
            if (w != null) {
                w.close();
            }
        }

        // Reading the response code after the writer is closed makes the connection send the
        // request and wait for the server's reply.
        status = connection.getResponseCode();
        logger.debug("Status code " + status);
    }
    
    /**
     * The stream is closed in finally, and errors from closing are ignored. Load failures, such as
     * a missing file or a wrong password, propagate to the caller.
     */
    private static KeyStore loadKeyStore(String storeFormat, String filePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance(storeFormat);
        FileInputStream fs = null;
        try {
            fs = new FileInputStream(filePath);
            keyStore.load(fs, password.toCharArray());
        } finally {
            if(fs != null) {
                try {
                    fs.close();
                } catch (Exception e) {}
            }
        }
        return keyStore;
    }

    private static KeyManagerFactory createKeyManagerFactory(String storeFormat, String filePath, String password) throws Exception {
        KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
        // The same password unlocks both the store and the private key entries inside it.
        keyManagerFactory.init(keyStore, password.toCharArray());

        return keyManagerFactory;
    }

    private static TrustManagerFactory createTrustManagerFactory(String storeFormat, String filePath, String password) throws Exception {
        KeyStore keyStore = loadKeyStore(storeFormat, filePath, password);
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("SunX509");
        // The trust factory needs only the certificates, so no entry password is passed.
        trustManagerFactory.init(keyStore);

        return trustManagerFactory;
    }

    /**
     * Any IOException, including a missing password file, yields the built-in constant instead.
     */
    private static String getKeyStorePassword() {
        try {
            // Trimming drops a trailing newline from the file.
            return FileUtils.readFileToString(new File(KEY_STORE_PASSWORD_FILE)).trim();
        } catch (IOException e) {
            return KEY_STORE_PASSWORD;
        }
    }

    /**
     * Both stores are opened with one password. Any exception propagates to the static
     * initializer, which leaves the factory null.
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
