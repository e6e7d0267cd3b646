/*
 * Lists the subfolders of the folder named by the request's "Path" value. Each directory is turned
 * into a SANFolder with its absolute path, name, last-modified time and count of direct child
 * folders. The list is serialized to XML under "Result".
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.util.XMLObjectSerializer;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFolder;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles get a listing of folders from a given folder path.
 */
public class FolderListingMessageHandler extends FileManagementMessageHandler {
  
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception {
    WorkflowPayload payload = message.getPayload();
    String folderPath = payload.getValue("Path");
    // The flag is passed to the service as given; only entries for which isDirectory is true are
    // kept below.
    File[] files = getService().getFileList(folderPath, false);
    List<SANFolder> folderList = new ArrayList<SANFolder>();
    if(files != null) {
      for(File file : files) {
        if(file.isDirectory()) {
          folderList.add(createSANFolder(file));
        }
      }
    }
    String xmlResult = XMLObjectSerializer.serializeObject(folderList);
    WorkflowPayload outPayload = response.getPayload();
    outPayload.putValue("Result", xmlResult);
  }
  
  /**
   * Create the SANFolder representation of the given file.
   */
  private SANFolder createSANFolder(File file) {
    SANFolder sanFolder = new SANFolder();
    sanFolder.setAbsolutePath(file.getAbsolutePath());
    sanFolder.setName(file.getName());
    sanFolder.setLastModified(file.lastModified());
    
    //get the count of child folders
    File[] childFolders = file.listFiles(new FileFilter() {
      public boolean accept(File pathname) {
        return pathname.isDirectory();
      }});
    // listFiles returns null when the path is not a readable directory, and that case counts as
    // zero children.
    int childCount = (childFolders != null ? childFolders.length : 0);
    sanFolder.setChildFolderCount(childCount);
    
    return sanFolder;
  }
}
