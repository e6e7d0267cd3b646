package com.sysavio.neptune.widgettoolkit.client.application;

import java.util.ArrayList;
import java.util.List;

/**
 * The ValidationException is an exception used to indicate that validations
 * performed by a service could not be performed successfully, the validation
 * messages should be displayed to the user.
 * 
 * It MUST be thrown as the first thing in the invoked service since this guarantees that if validation
 * fails, no changes have been made serverside. A {@link ValidationException} must contain all
 * the correctable errors in the invoked service.
 * 
 */
public class ValidationException extends NeptuneException {
  
  private static final long serialVersionUID = 1L;

  private List<String> validationMessages = new ArrayList<String>();
  
  /**
   * Create a new ValidationException with no messages
   */
  public ValidationException() {
  }
  
  /**
   * Create a new ValidationException that displays the given messages.
   */
  public ValidationException(List<String> messages) {
    setValidationMessages(messages);
  }
  
  /**
   * Gets the validation messages.
   * 
   * @return The messages presented to the user.
   */
  public List<String> getValidationMessages() {
    return validationMessages;
  }
  
  /**
   * Sets the validation messages.
   * 
   * Clears the underlying list if value is null.
   * 
   * @param value A list of non-null messages, or null.
   */
  public void setValidationMessages(List<String> value) {
    if (value == null) {
      // A null argument empties the current list rather than replacing it, so
      // getValidationMessages never returns null.
      this.validationMessages.clear();
    } else {
      // The caller's list is kept as is, not copied, so later changes to it show up here. If that
      // list is later cleared through a null call, the caller's list is emptied too.
      this.validationMessages = value;
    }
  }
  
  @Override
  public String getMessage() {
    // With an ArrayList this gives, for example, "[Name is required, Size too large]". An empty
    // list gives "[]".
    return validationMessages.toString();
  }
  
}
