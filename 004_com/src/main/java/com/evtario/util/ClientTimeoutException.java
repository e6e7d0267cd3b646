package com.evtario.util;

public class ClientTimeoutException extends N2bbException {
  public ClientTimeoutException() {
    // The argument is a dotted message key, not display text.
    super("error.corba.timeout");
  }
}
