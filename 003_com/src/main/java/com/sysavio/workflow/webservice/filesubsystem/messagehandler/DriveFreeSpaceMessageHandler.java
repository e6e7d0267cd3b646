/*
 * Reads the drive path from the request's "Path" value and asks the shared file management service
 * for that drive's free space. It writes the result as a decimal string under "FreeSpace" in the
 * response. A failure in the service propagates to handleMessage, which marks the response as a
 * nack and fills in the error fields.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Handles a drive free space message.
 */
public class DriveFreeSpaceMessageHandler extends FileManagementMessageHandler {
  
  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#performOperation(com.sysavio.workflow.message.WorkflowMessage, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception {
    WorkflowPayload payload = message.getPayload();
    String drive = payload.getValue("Path");
    // The long is turned into text with Long.toString because payload values are strings; 1048576
    // becomes "1048576".
    long free = getService().getDriveFreeSpace(drive);
    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("FreeSpace", Long.toString(free));
  }
}
