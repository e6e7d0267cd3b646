package com.sysavio.workflow.sanmanager.config;

/**
 * Define an exception for whenever there is a problem reading the SAN Drive configuration.
 * 
 *
 */
public class SANConfigurationException extends Exception {

  private static final long serialVersionUID = 5422576436349623101L;

  public SANConfigurationException() {
    super();
  }

  public SANConfigurationException(String message) {
    super(message);
  }

  /**
   * The reader uses this form so the underlying parse, I/O or URL failure stays available as the
   * cause.
   */
  public SANConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }

  public SANConfigurationException(Throwable cause) {
    super(cause);
  }
  
  
  
}
