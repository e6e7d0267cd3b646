/*
 * Renames a file through the service. "SourcePath" gives the file, and "DestinationName" gives the
 * new name passed to renameFile. Nothing is added to the response payload. Any thrown exception is
 * turned into a nack by handleMessage.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Handles a file rename message.
 */
public class FileRenameMessageHandler extends FileManagementMessageHandler {

  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#performOperation(com.sysavio.workflow.message.WorkflowMessage, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception {
    WorkflowPayload payload = message.getPayload();
    String filePath = payload.getValue("SourcePath");
    String newFileName = payload.getValue("DestinationName");
    getService().renameFile(filePath, newFileName);
  }
}
