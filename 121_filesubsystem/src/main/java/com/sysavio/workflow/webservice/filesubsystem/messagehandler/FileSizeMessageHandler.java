package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file size message handler outputs the size of the specified file.
 * <p>
 *
 */
public class FileSizeMessageHandler extends FileManagementMessageHandler {

  /**
   * Outputs the file size to the response. See the class documentation for details.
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

    long fileSize = getService().getFileSize(filePath);

    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("FileSize", Long.toString(fileSize));
  }

}
