/*
 * Asks the shared service for the size of the folder at the request's "Path". It writes the result
 * as a decimal string under "FolderSize" in the response, so 4096 becomes "4096". Any service
 * failure becomes a nack with error details.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Handles a folder size message.
 */
public class FolderSizeMessageHandler extends FileManagementMessageHandler {
  
  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#performOperation(com.sysavio.workflow.message.WorkflowMessage, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception {
    WorkflowPayload payload = message.getPayload();
    String folderPath = payload.getValue("Path");
    long folderSize = getService().getFolderSize(folderPath);
    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("FolderSize", Long.toString(folderSize));
  }
}
