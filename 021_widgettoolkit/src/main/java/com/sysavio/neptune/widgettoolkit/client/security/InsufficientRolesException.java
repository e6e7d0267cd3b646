package com.sysavio.neptune.widgettoolkit.client.security;

import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;

/**
 * An exception that should be thrown when a user is not allowed to perform a specific action.
 *
 */
public class InsufficientRolesException extends NeptuneException {
  
  private static final long serialVersionUID = 1L;

  /**
   * This is the only constructor, so getMessage returns null. The exception type alone carries the
   * meaning.
   */
  public InsufficientRolesException() {}
  
}
