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
 * Provides a list of folders contained with a given folder on the SAN.
 */
public class FolderListingMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        // get the folder path:
        String folderPath = payload.getValue(MessageParameters.PATH);

        // get a list of folders from the designated folder:
        File[] files = getService().getFileList(folderPath, false);
        List<SANFolder> folderList = new ArrayList<SANFolder>();
        // convert the folders to SANFolder objects:
        if (files != null) {
            for (File file : files) {
                // pick out only folders:
                if (file.isDirectory()) {
                    folderList.add(createSANFolder(file));
                }
            }
        }
        // serialize the list of folders into xml:
        String xmlResult = XMLObjectSerializer.serializeObject(folderList);
        WorkflowPayload outPayload = (WorkflowPayload) response.getPayload();
        // populate the result in the outgoing message:
        outPayload.putValue(MessageParameters.RESULT, xmlResult);

    }

    /**
     * Converts the given file object into a SANFolder object.
     * 
     * @param file
     *            the file object to be converted.
     * @return the SANfolder object with the name, path, last modified date and
     *         child folder count populated.
     */
    private SANFolder createSANFolder(File file) {
        SANFolder sanFolder = new SANFolder();
        sanFolder.setAbsolutePath(file.getAbsolutePath());
        sanFolder.setName(file.getName());
        sanFolder.setLastModified(file.lastModified());
        // set the count of children folders:
        File[] childFolders = file.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        int childCount = childFolders != null ? childFolders.length : 0;
        sanFolder.setChildFolderCount(childCount);
        return sanFolder;
    }

}
