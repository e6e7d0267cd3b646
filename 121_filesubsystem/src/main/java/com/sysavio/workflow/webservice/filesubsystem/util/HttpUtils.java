/*
 * Sends an HTTP GET to a URL and returns the response body as one string, building a fresh Apache
 * HttpClient for each call. buildNewHttpClient configures that client from
 * IsilonFileManagerProperties in three steps: an optional SSL setup that accepts every certificate
 * and host name on configurable ports, an optional proxy, and optional username/password
 * credentials scoped to the target host and port. submitGetRequest owns the client and shuts down
 * its connection manager after the request, so no client outlives a call.
 */
package com.sysavio.workflow.webservice.filesubsystem.util;

import com.sysavio.workflow.webservice.filesubsystem.IsilonFileManagerProperties;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.TrustStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class HttpUtils {

	private static final Logger logger = Logger.getLogger(HttpUtils.class);
	
	private static final String KEY_SSL_ACCEPT_CERTS = "isilon.ssl.acceptAllCerts";
	private static final String KEY_SSL_USERNAME = "isilon.ssl.username";
	private static final String KEY_SSL_PASSWORD = "isilon.ssl.password";
	
	private static final String KEY_HTTP_PORT = "isilon.http.port";
	private static final int DEFAULT_HTTP_PORT = 80;	
	private static final String KEY_HTTPS_PORT = "isilon.https.port";
	private static final int DEFAULT_HTTPS_PORT = 443;
	
	private static final String KEY_PROXY_HOST = "proxy.toIsilon.host";
	private static final String KEY_PROXY_PORT = "proxy.toIsilon.port";
	
	/**
	 * Lines are joined with no separator, so a body of "a\nb" comes back as "ab". A non-success
	 * status is only logged, and its body is still returned. Any exception is logged and rethrown
	 * unchanged.
	 */
	public static String submitGetRequest(String url) throws Exception {
		final HttpClient httpclient = buildNewHttpClient(url);
		BufferedReader br = null;
		String readLine;
		StringBuilder respContent = new StringBuilder();
		try {
			
			logger.info("Submitting GET request to " + url);
            HttpGet httpget = new HttpGet(url);
			
			HttpResponse response = httpclient.execute(httpget);
			
            logger.info("Response status: " + response.getStatusLine());
            
            br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
            
            while ((readLine = br.readLine()) != null) {
            	respContent.append(readLine);
            }
            
            logger.info("Response content: " + respContent);
            
		} catch (Exception ex) {
			logger.error("Error found while submitting GET request to " + url + ": " + ex.getMessage());
			ex.printStackTrace();
			throw ex;
		} finally {
			// The reader is closed before the connection manager is shut down. Shutdown leaves
			// this client unusable, which does no harm because each call builds its own.
			IOUtils.closeQuietly(br);
			
			// shutdown connection manager
			httpclient.getConnectionManager().shutdown();
		}
		
		return respContent.toString();
	}
	
	/**
	 * Each step mutates the same client in turn: SSL schemes are registered first, then the proxy
	 * is set, then the credentials.
	 */
	private static HttpClient buildNewHttpClient(String url) throws Exception {
		final DefaultHttpClient client = new DefaultHttpClient();
		if (IsilonFileManagerProperties.getBooleanProperty(KEY_SSL_ACCEPT_CERTS)) {
			logger.info(KEY_SSL_ACCEPT_CERTS);
			trustEveryoneSslHttpClient(client);
		}
		
		tryToSetProxy(client);
		tryToSetCredential(client, url);
		
		return client;
	}
	
	/**
	 * Replaces the client's http and https schemes. The https socket factory trusts any
	 * certificate chain and skips host name checks. A port falls back to 80 or 443 when its
	 * property is absent or not numeric, so "abc" gives 443. GeneralSecurityException from the
	 * factory is wrapped in a RuntimeException.
	 */
	private static void trustEveryoneSslHttpClient(DefaultHttpClient client) throws Exception {
		try {
			SchemeRegistry registry = client.getConnectionManager().getSchemeRegistry();
			SSLSocketFactory socketFactory = new SSLSocketFactory(new TrustStrategy() {
				@Override
				public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					return true;
				}
			}, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			
			String httpPort = IsilonFileManagerProperties.getProperty(KEY_HTTP_PORT);
			String httpsPort = IsilonFileManagerProperties.getProperty(KEY_HTTPS_PORT);
			registry.register(new Scheme("http", NumberUtils.toInt(httpPort, DEFAULT_HTTP_PORT), PlainSocketFactory.getSocketFactory()));
			registry.register(new Scheme("https", NumberUtils.toInt(httpsPort, DEFAULT_HTTPS_PORT), socketFactory));
		} catch (GeneralSecurityException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * The proxy is set only when both host and port are non-blank. NumberUtils.toInt yields 0 for
	 * non-numeric text, so a port of "80x" becomes 0. The proxy itself is reached over plain http.
	 */
	private static void tryToSetProxy(HttpClient httpClient) throws Exception {
		String proxyHost = IsilonFileManagerProperties.getProperty(KEY_PROXY_HOST);
		String proxyPort = IsilonFileManagerProperties.getProperty(KEY_PROXY_PORT);
		
		if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
			HttpHost proxy = new HttpHost(proxyHost, NumberUtils.toInt(proxyPort), "http");
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
			
			logger.debug("proxy set");
		}
	}
	
	/**
	 * Both values must be non-blank after trimming. The credentials apply to any realm on the
	 * URL's host and port. A URL with no explicit port gives getPort() of -1, which AuthScope
	 * treats as any port.
	 */
	private static void tryToSetCredential(DefaultHttpClient client, String url) throws Exception {
		String username = IsilonFileManagerProperties.getProperty(KEY_SSL_USERNAME).trim();
		String password = IsilonFileManagerProperties.getProperty(KEY_SSL_PASSWORD).trim();
		logger.debug(KEY_SSL_USERNAME + " = " + username);
		logger.debug(KEY_SSL_PASSWORD + " = ******");
		if (StringUtils.isNotBlank(username) && StringUtils.isNotBlank(password)) {
			URL targetUrl = new URL (url);
			client.getCredentialsProvider().setCredentials (
			    new AuthScope(targetUrl.getHost(), targetUrl.getPort(), AuthScope.ANY_REALM),
			    new UsernamePasswordCredentials(username, password));
		}
	}
	
	/**
	 * Manual entry point: builds a request URL for the host in the cms.host system property,
	 * defaulting to localhost, and prints the response body.
	 */
	public static void main(String args[]) throws Exception {
		String url = "http://" + System.getProperty("cms.host", "localhost") + "/cgi-bin/transeuid?cmd=FolderCopy.py&source=/ifs/AdaptationsShare44/data/provider.example/2014-06-24/1403669598295/CLAA9949550000066663/&destination=/ifs/AdaptationsShare44/data/temp/test/CLAA9949550000066663&filter=*.jpg";
		System.out.println(HttpUtils.submitGetRequest(url));
	}
}
