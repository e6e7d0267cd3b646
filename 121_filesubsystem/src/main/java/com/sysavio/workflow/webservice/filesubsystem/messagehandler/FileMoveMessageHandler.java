package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file move message handler moves the specified file to the specified destination.
 * <p>
 *
 */
public class FileMoveMessageHandler extends FileManagementMessageHandler {

  /**
   * Moves the file. See the class documentation for details.
   * 
   * @param message The workflow message.
   * @param response The response payload.
   * @throws FileManagementException When an error occurs.
   */
  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws FileManagementException {
    final WorkflowPayload payload = message.getPayload();

    Util.validateRequired(message, new String[] {"SourcePath", "DestinationPath"});
    String newFilePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");
    getService().moveFile(newFilePath, destinationPath);
  }

}
