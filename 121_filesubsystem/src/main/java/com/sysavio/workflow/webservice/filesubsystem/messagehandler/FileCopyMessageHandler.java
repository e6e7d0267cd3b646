package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file copy message handler copies the specified file to the specified destination.
 * <p>
 *
 */
public class FileCopyMessageHandler extends FileManagementMessageHandler {

  /**
   * Copies the file. See the class documentation for details.
   * 
   * @param message The workflow message.
   * @param response The response payload.
   * @throws Exception When an error occurs.
   */
  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    final WorkflowPayload payload = message.getPayload();

    Util.validateRequired(message, new String[] {"SourcePath", "DestinationPath"});
    String filePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");
    getService().copyFile(filePath, destinationPath);
  }

}
