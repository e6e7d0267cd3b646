package com.sysavio.workflow.api;

/**
 * Signals an API failure.
 */
public class APIException extends RuntimeException {

  private static final long serialVersionUID = -3345376110914416124L;
  
  private String errorMessage;
  /**
   * HTTP status of the failed response, 400 or above when thrown by AbstractClientRequest.
   */
  private int statusCode;
  
  /**
   * The message is kept both as the exception message and in errorMessage, so both getters return
   * the same text.
   */
  public APIException(String message, int statusCode) {
    super(message);
    this.errorMessage = message;
    this.statusCode = statusCode;
  }
  
  /**
   * Returns error message that describes the reason of failure.
   */
  public String getErrorMessage() {
   return errorMessage; 
  }
  
  /**
   * Returns HTTP status code that is associated with the failure.
   */
  public int getStatusCode() {
   return statusCode; 
  }
}
