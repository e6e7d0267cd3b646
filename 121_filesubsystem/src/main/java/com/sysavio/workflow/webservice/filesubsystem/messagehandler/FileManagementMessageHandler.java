package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.AbstractMessageHandler;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementService;
import com.sysavio.workflow.webservice.filesubsystem.FileManager;

import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * This abstract class exists to provide common functionality to all file management message
 * handlers.
 * <p>
 *
 */
public abstract class FileManagementMessageHandler extends AbstractMessageHandler {

  /**
   * The FileManagementService used by this message handler. Default is {@link FileManager}.
   */
  private FileManagementService service = FileManager.getInstance();

  /**
   * Returns the {@link FileManagementService} used by this file management message handler.
   * 
   * @return The {@link FileManagementService}
   */
  protected FileManagementService getService() {
    return service;
  }

  /**
   * Sets the {@link FileManagementService}.
   * 
   * @param service The {@link FileManagementService} to set.
   */
  public void setService(FileManagementService service) {
    this.service = service;
  }

  /**
   * Handle exceptions thrown during the operation, set an error message if necessary.
   * 
   * @param ex The {@link Throwable} to handle.
   * @param response The response {@link WorkflowMessage}.
   */
  @Override
  protected void handleOperationException(final Throwable ex, final WorkflowMessage response) {

    WorkflowPayload payload = response.getPayload();

    final Throwable rootCause = ExceptionUtils.getRootCause(ex);

    String msg;
    if (rootCause instanceof FileManagementException) {
      msg = ex.getMessage();
    } else {
      msg =
          String.format("%s (rootCause: %s:%s)", ex.getMessage(), rootCause.getClass().getName(),
              rootCause.getMessage());
    }

    if (ex instanceof UnsupportedOperationException) {
      msg = "This operation is not supported.";
    } else if (!(ex instanceof FileManagementException)) {
      msg = "Unexpected error when performing file operation: " + msg;
    }

    payload.putValue("error-message", msg);
  }

}
