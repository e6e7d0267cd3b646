package com.sysavio.workflow.api;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.ResponseEntity;
import com.mediakind.neptune.common.http.SSLMode;
import com.mediakind.neptune.common.http.util.HttpMethod;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Implementation of common functionality for REST call abstraction classes.
 * @param <T> return type of requesting the remote service
 */
public abstract class AbstractClientRequest<T> {

  protected static final String API_VERSION_HEADER = "X-API-Version";
  protected static final String API_VERSION_V1 = "1";
  /**
   * Both timeouts are in milliseconds: 30 * 1000 is 30 seconds.
   */
  protected static final int CONNECTION_TIMEOUT = 30 * 1000;
  protected static final int READ_TIMEOUT = 30 * 1000;
  /**
   * Empty until the first successful request, so the paging getters return null before then.
   */
  protected Map<String, Object> responseMap = Collections.emptyMap();
  protected CommonHttpClient httpClient = new CommonHttpClient.CommonHttpClientBuilder()
    .connectionTimeOut(CONNECTION_TIMEOUT)
    .socketTimeOut(READ_TIMEOUT)
    .sslMode(SSLMode.CERT)
    .build();
  private int lastStatusCode;
  private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(AbstractClientRequest.class));

  protected AbstractClientRequest() {
  }

  public int getLastStatusCode() {
    return lastStatusCode;
  }

  public abstract T execute() throws IOException;

  /**
   * @return the full url that will be used to query the remote service
   * @throws IOException if a valid url could not be constructed
   */
  protected abstract URL url() throws IOException;

  protected Map<String, Object> request() throws IOException {
    Map<String, String> headers = Maps.newHashMap();
    headers.put(API_VERSION_HEADER, API_VERSION_V1);

    // Every request is a GET with no body, tagged with API version 1.
    ResponseEntity response = httpClient.sendHttpRequest(url().toString(), null, HttpMethod.GET, headers);
    lastStatusCode = response.getStatusCode();
    LOGGER.debug("Status code " + lastStatusCode);

    // The status code is stored before this check, so getLastStatusCode() reports the failed call,
    // while responseMap keeps the previous successful response.
    if (lastStatusCode >= 400) {
      throw new APIException(response.getBody(), lastStatusCode);
    }
    responseMap = getResources(response.getBody());
    return responseMap;
  }

  /**
   * Sets the http client used to make remote requests.
   * @param httpClient http client implementation
   */
  protected void setHttpClient(CommonHttpClient httpClient) {
    this.httpClient = httpClient;
  }

  /**
   * @return The total number of resources returned for a filter
   */
  protected Integer getTotal() {
    // Jackson reads JSON integers outside the int range as Long, which would make this cast fail.
    return (Integer) responseMap.get("total");
  }

  /**
   * @return The count of the current page
   */
  protected Integer getCount() {
    return (Integer) responseMap.get("count");
  }

  /**
   * @return The marker to the previous page
   */
  protected String getPrevPageToken() {
    return (String) responseMap.get("prev");
  }

  /**
   * @return The marker to the next page
   */
  protected String getNextPageToken() {
    return (String) responseMap.get("next");
  }

  private Map<String, Object> getResources(String body) throws IOException {
    JsonFactory factory = new JsonFactory();
    ObjectMapper mapper = new ObjectMapper(factory);
    TypeReference<Map<String, Object>> ref = new TypeReference<Map<String, Object>>() {
    };
    // A body that is not a JSON object fails here with an IOException.
    return mapper.readValue(body, ref);
  }

}
