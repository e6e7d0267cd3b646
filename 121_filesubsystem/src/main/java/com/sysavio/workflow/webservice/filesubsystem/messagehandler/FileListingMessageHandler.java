package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.ListFileType;

import java.util.Collection;

/**
 * The file listing message handler outputs the file name and path all of the files found under the
 * specified path.
 * <p>
 *
 */
public class FileListingMessageHandler extends FileManagementMessageHandler {

  /**
   * Outputs the file name and path. See the class documentation for details.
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

    String folderPath = payload.getValue("Path");

    Collection<AbstractSANFile> resultList = getService().getBaseFileList(folderPath,
        ListFileType.FILE, null, true, true);

    String xmlResult = serializeObject(resultList);

    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("Result", xmlResult);
  }

}
