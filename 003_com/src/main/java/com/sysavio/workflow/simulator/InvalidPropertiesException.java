/*
 * Checked exception that SimulatorProperties throws when its XML properties file is missing,
 * malformed or unreadable, wrapping that error as the cause.
 */
package com.sysavio.workflow.simulator;

public class InvalidPropertiesException extends Exception {

  private static final long serialVersionUID = 6494392023594200246L;

  public InvalidPropertiesException() {
    
  }

  public InvalidPropertiesException(String message) {
    super(message);
    
  }

  public InvalidPropertiesException(String message, Throwable ex) {
    super(message, ex);
  }

  public InvalidPropertiesException(Throwable ex) {
    super(ex);
  }

}
