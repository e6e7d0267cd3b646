/*
 * Moves a file by passing "SourcePath" and "DestinationPath" to the service's moveFile. Only
 * FileManagementException is declared, and such failures keep their own error-message. Any other
 * exception gets the "Unexpected error when performing file operation" prefix from
 * FileManagementMessageHandler.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FileManagementException;

/**
 * Handles a file move request. Moves files on the storage system.
 */
public class FileMoveMessageHandler extends FileManagementMessageHandler {

  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#performOperation(com.sysavio.workflow.message.WorkflowMessage, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws FileManagementException {
    WorkflowPayload payload = message.getPayload();
    String filePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");
    getService().moveFile(filePath, destinationPath);
  }
}
