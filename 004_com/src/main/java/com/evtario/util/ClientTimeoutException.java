/*
 * Exception whose constructor always sets the message key error.corba.timeout.
 */
package com.evtario.util;

import com.sysavio.workflow.web.util.N2bbException;

public class ClientTimeoutException extends N2bbException {
  public ClientTimeoutException() {
    super("error.corba.timeout");
  }
}
