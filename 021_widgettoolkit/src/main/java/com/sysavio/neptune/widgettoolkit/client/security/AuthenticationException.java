package com.sysavio.neptune.widgettoolkit.client.security;

import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;

/**
 *     
 * The exception thrown after a user could not be verified by the application server.
 */

public class AuthenticationException extends NeptuneException {
  
  private static final long serialVersionUID = 1L;

  /**
   * This is the only constructor, so getMessage returns null. The exception type alone signals the
   * failure.
   */
  public AuthenticationException() {}
  
}
