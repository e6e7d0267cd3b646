package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * The file create message handler creates a new file containing the supplied content.
 * <p>
 *
 */
public class FileCreateMessageHandler extends FileManagementMessageHandler {

  /**
   * Creates the file. See the class documentation for details.
   * 
   * @param message The workflow message.
   * @param response The response payload.
   * @throws Exception When an error occurs.
   */
  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    Util.validateRequired(message, new String[] {"Path"});
    Util.validateContentFilePath(message, "Path");
    String filePath = Util.getStringValueTrimmed(message, "Path");
    String content = Util.getStringValueTrimmed(message, "Content");
    getService().createFile(filePath, content);
  }

}
