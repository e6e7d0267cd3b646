/*
 * Hands out request objects for each workflow resource, all built from one base URL. The nested
 * Builder finds that URL by asking the Consul agent for its registered services. It turns the port
 * of a service whose key starts with "workflow" into an https URL and falls back to a fixed
 * default. Callers go from Builder to build() and then call one of the accessors.
 */
package com.sysavio.workflow.api;

import com.google.common.base.Preconditions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Entry point of the SDK. 
 */
public class API  {
  
  /**
   * Every request object created by the accessors receives this same base URL.
   */
  private String baseUrl;

  private static final Logger LOGGER = Logger.getLogger(API.class);
  
  public API(String baseUrl) {
    // A null URL, for example one passed through Builder.url(null), fails here with a
    // NullPointerException.
    this.baseUrl = Preconditions.checkNotNull(baseUrl);
  }

  /**
   * API to work with {@code Process} resources.
   */
  public Processes processes() {
    // Each call returns a new instance, so query settings made on one Processes object never carry
    // into another.
    return new Processes(baseUrl);
  }

  /**
   * API to work with {@code Resource} resources.
   */
  public Resources resources() {
    return new Resources(baseUrl);
  }

  /**
   * API to work with {@code Template} resources.
   */
  public Templates templates() {
    return new Templates(baseUrl);
  }

  /**
   * API to work with {@code ResourceGroup} resources.
   */
  public ResourceGroups resourceGroups() {
    return new ResourceGroups(baseUrl);
  }

  /**
   * API to work with {@code Activity} resources.
   */
  public Activities activities() {
    return new Activities(baseUrl);
  }

  /**
   * API to work with {@code Task} resources.
   */
  public Tasks tasks() {
    return new Tasks(baseUrl);
  }

  /**
   * API to work with {@code Statistics} resources.
   */
  public Statistics statistics() {
    return new Statistics(baseUrl);
  }
  
  /**
   * An incremental builder for the API.
   */
  public static class Builder {
    
    public static final String DEFAULT_BASE_URL = "https://app:7443/workflow";
    public static final String DEFAULT_PATH = "workflow";
    
    private static final String DEFAULT_HOSTNAME = "app";
    private static final String CONSUL_AGENT_SERVICES_ENDPOINT = System.getProperty("consul.http.addr", "http://localhost:8500") + "/v1/agent/services";
    /**
     * Milliseconds, so ten seconds, applied to both the connect and read timeouts of the Consul
     * request.
     */
    private static final int TIMEOUT_VALUE = 10 * 1000;
    
    /**
     * The discovered URL is static, so the Consul lookup runs only for the first builder in the JVM.
     * A value set through url() applies only to this builder.
     */
    private static String discoveredUrl;
    
    /**
     * Starts as the shared discovered URL and can be replaced for this builder alone.
     */
    private String url;
    
    public Builder() {
      // A lookup that failed still leaves a non-null fallback, so Consul is never queried again in
      // this JVM.
      if (discoveredUrl == null) {
        discoveredUrl = getUrl();
      }
      url = discoveredUrl;
    }
    
    public static Builder newBuilder() {
      return new Builder();
    }
    
    public Builder url(String href) {
      url = href;
      return this;
    }
    
    public API build() {
      return new API(url);
    }
    
    private String getUrl() {
      String url = DEFAULT_BASE_URL;
      
      TypeReference<Map<String, Object>> ref = new TypeReference<Map<String, Object>>() { };
      
      try {
        // Any exception from the HTTP call, the JSON parse or the casts below lands in the catch,
        // which returns whatever url holds at that point.
        Map<String, Object> responseMap = new ObjectMapper(new JsonFactory()).readValue(lookup(), ref);
        
        for (Map.Entry<String, Object> e : responseMap.entrySet()) {
          if (!e.getKey().startsWith(DEFAULT_PATH)) {
            continue;
          }
          // Each matching service entry is expected to be a JSON object.
          Map<String, Object> map = (Map<String, Object>) e.getValue();     
          
          // Port must arrive as a JSON integer; a missing Port throws on toString() and ends the
          // loop through the catch.
          Integer port = (Integer) map.get("Port");
          url = "https://" + DEFAULT_HOSTNAME + ":" + port.toString() + "/" + DEFAULT_PATH;
        }
        
        LOGGER.info("Workflow URL is " + url);
      } catch (Exception e) {
        LOGGER.info("Failed to get workflow url from consul: " + e.getMessage() + ", using default: " + url);
      }
      return url;
    }
    
    private String lookup() throws IOException {
      String response = null;
      
      HttpURLConnection connection = null;
      try {
        connection = getConnection(CONSUL_AGENT_SERVICES_ENDPOINT, "GET");
        connection.connect();
        
        // A status other than 200 becomes an IOException, so getUrl keeps its fallback.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("Response status code from consul is: " + connection.getResponseCode());
        }
        
        response = read(connection);
      } finally {
        // Disconnecting in finally releases the connection even when the status check or read
        // throws.
        if (connection != null) {
          connection.disconnect();
        }
      }
      return response;
    }
    
    private HttpURLConnection getConnection(String url, String method) throws IOException {
      URL reqUrl = new URL(url);
      HttpURLConnection conn = (HttpURLConnection) reqUrl.openConnection();
      
      conn.setDoOutput(true);
      conn.setRequestMethod(method);
      conn.setConnectTimeout(TIMEOUT_VALUE);
      conn.setReadTimeout(TIMEOUT_VALUE);
      
      return conn;
    }
    
    private String read(HttpURLConnection connection) throws IOException {
      InputStream ris = connection.getInputStream();
      
      StringBuffer sb = new StringBuffer();
      BufferedReader br = new BufferedReader(new InputStreamReader(ris));

      String line;
      // Lines are joined without separators, which leaves a JSON body intact.
      while ((line = br.readLine()) != null) {
        sb.append(line);
      }

      // An empty body comes back as null rather than an empty string.
      if (sb.length() == 0) return null;
      
      return sb.toString();
    }
  }
}
