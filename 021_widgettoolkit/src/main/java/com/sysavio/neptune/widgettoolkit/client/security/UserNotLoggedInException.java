package com.sysavio.neptune.widgettoolkit.client.security;

import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;

/**
 * The exception thrown when a user who must be logged in to perform an operation is not currently logged in.
 *
 */

public class UserNotLoggedInException extends NeptuneException {
  
  private static final long serialVersionUID = 1L;

  /**
   * This is the only constructor, so getMessage returns null. Callers must go by the exception
   * type alone.
   */
  public UserNotLoggedInException() {}
  
}
