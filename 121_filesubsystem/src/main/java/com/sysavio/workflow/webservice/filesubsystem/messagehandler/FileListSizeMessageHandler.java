package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.webservice.common.util.Util;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * The file list size message handler outputs the properties of all of the files found under the
 * specified path.
 * <p>
 *
 */
public class FileListSizeMessageHandler extends FileManagementMessageHandler {

  private static final Logger logger = new TitleWoContextLogger(
      Logger.getLogger(FileListSizeMessageHandler.class));

  /**
   * Outputs the properties of the file(s). See the class documentation for details.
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

    String userSearchPath = payload.getValue("Path");
    List<AbstractSANFile> list = getService().getFileListProperties(userSearchPath, true);

    String xmlResult = serializeObject(list);
    logger.debug("xmlResult: " + xmlResult);

    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("Result", xmlResult);
  }

}
