/*
 * Lists the plain files in the folder named by the request's "Path" value. Directories returned by
 * the service are skipped, and each remaining file is mapped to a SANFile holding its length,
 * absolute path, name and last-modified time. The list is serialized to XML with
 * XMLObjectSerializer and stored under "Result" in the response.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.util.XMLObjectSerializer;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles get a listing of files from a given folder path.
 */
public class FileListingMessageHandler extends FileManagementMessageHandler {
  
  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#performOperation(com.sysavio.workflow.message.WorkflowMessage, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception {
    WorkflowPayload payload = message.getPayload();
    String folderPath = payload.getValue("Path");
    // The second argument is passed through to the service as given; the directory filtering below
    // does not depend on it.
    File[] files = getService().getFileList(folderPath, true);
    List<SANFile> fileList = new ArrayList<SANFile>();
    // A null array from the service yields an empty list, so "Result" still holds a serialized
    // empty list rather than being absent.
    if(files != null) {
      for(File file : files) {
        if(!file.isDirectory()) {
          fileList.add(createSANFile(file));
        }
      }
    }
    String xmlResult = XMLObjectSerializer.serializeObject(fileList);
    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("Result", xmlResult);
  }
  
  /**
   * Create the SANFile representation of the given file.
   */
  private SANFile createSANFile(File file) {
    SANFile sanFile = new SANFile();
    sanFile.setLength(file.length());
    sanFile.setAbsolutePath(file.getAbsolutePath());
    sanFile.setName(file.getName());
    sanFile.setLastModified(file.lastModified());
    
    return sanFile;
  }
}
