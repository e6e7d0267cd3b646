package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file remove message handler removes the specified file.
 * <p>
 *
 */
public class FileRemoveMessageHandler extends FileManagementMessageHandler {

  /**
   * Removes the file. See the class documentation for details.
   * 
   * @param message The workflow message.
   * @param response The response payload.
   * @throws Exception When an error occurs.
   */
  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    final WorkflowPayload payload = message.getPayload();
    Util.validateRequired(message, new String[] {"Path"});
    String filePath = payload.getValue("Path");
    getService().removeFile(filePath);
  }

}
