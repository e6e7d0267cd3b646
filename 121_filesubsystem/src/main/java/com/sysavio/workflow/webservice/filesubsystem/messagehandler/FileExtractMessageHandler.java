package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file extract message handler extract the files in the specified archive to the destination
 * directory.
 * <p>
 * The handler expects the following parameters:
 * <p>
 * <ul>
 * <li>SourcePath: The archive file to extract</li>
 * <li>DestinationDirectory: The directory to extract under</li>
 * </ul>
 *
 */
public class FileExtractMessageHandler extends FileManagementMessageHandler {

  /**
   * Extracts the files in the specified archive to the destination directory. See the class
   * documentation for details.
   * 
   * @param message The workflow message.
   * @param response The response payload.
   * @throws Exception When an error occurs.
   */
  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    final WorkflowPayload payload = message.getPayload();

    Util.validateRequired(message, new String[] {"SourcePath", "DestinationDirectory"});
    String filePath = payload.getValue("SourcePath");
    String destinationDirectory = payload.getValue("DestinationDirectory");

    getService().extractFile(filePath, destinationDirectory);
  }

}
