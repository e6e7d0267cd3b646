package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file rename message handler renames the specified file.
 * <p>
 *
 */
public class FileRenameMessageHandler extends FileManagementMessageHandler {

  /**
   * Renames the file. See the class documentation for details.
   * 
   * @param message The workflow message.
   * @param response The response payload.
   * @throws Exception When an error occurs.
   */
  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    final WorkflowPayload payload = message.getPayload();

    Util.validateRequired(message, new String[] {"SourcePath", "DestinationName"});
    String filePath = payload.getValue("SourcePath");
    String newFileName = payload.getValue("DestinationName");

    getService().renameFile(filePath, newFileName);
  }

}
