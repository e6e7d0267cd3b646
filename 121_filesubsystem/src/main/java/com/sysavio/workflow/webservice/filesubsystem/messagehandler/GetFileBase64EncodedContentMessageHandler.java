package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file base64Content message handler outputs the base64Content of the specified file.
 * <p>
 *
 */
public class GetFileBase64EncodedContentMessageHandler extends FileManagementMessageHandler {

  /**
   * Outputs the file content to the response. See the class documentation for details.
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

    String fileContent = getService().getFileBase64Content(filePath);

    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("FileContent", fileContent);
  }

}
