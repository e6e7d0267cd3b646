package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementException;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementService;
import com.sysavio.workflow.webservice.filesubsystem.FileManager;

/**
 * Message handler that provides an instance of the file management service that
 * can be used for all file system operations.
 */
public abstract class FileManagementMessageHandler extends AbstractMessageHandler {
  /*
   * The instance of the file management service.
   */
  private FileManagementService service = null;
  
  /**
   * Default constructor that instantiates a service through the factory. Once
   * created the service can be accessed using the {@link #getService()} method.
   */
  public FileManagementMessageHandler() {
    service = FileManager.getInstance();
  }
  
  /**
   * Get the instance of the file management service.
   * 
   * @return the file management service instance.
   */
  protected FileManagementService getService() {
    return service;
  }
  
  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#handleOperationException(java.lang.Throwable, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void handleOperationException(Throwable ex, WorkflowMessage response) {
    super.handleOperationException(ex, response);
    if(!(ex instanceof FileManagementException)) {
      WorkflowPayload payload = response.getPayload();
      payload.putValue("error-message", "Unexpected error when performing file operation: " +
          ex.getMessage());
    }
  }
}
