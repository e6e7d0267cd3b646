package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.util.XMLObjectSerializer;
import com.sysavio.workflow.webservice.filesubsystem.entity.SANFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Returns an XML serialized list of {@link SANFile} objects containing the file
 * info of all the files contained within a given folder on the File System.
 */
public class FileListingMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        // get the folder path:
        String folderPath = payload.getValue(MessageParameters.PATH);

        // get a list of files from the specified folder:
        File[] files = getService().getFileList(folderPath, true);
        List<SANFile> fileList = new ArrayList<SANFile>();
        // convert the files into SANFile objects:
        if (files != null) {
            for (File file : files) {
                // ignore folders and only list files:
                if (!file.isDirectory()) {
                    fileList.add(createSANFile(file));
                }
            }
        }
        // serialize the list of SANFile objects:
        String xmlResult = XMLObjectSerializer.serializeObject(fileList);
        WorkflowPayload outPayload = (WorkflowPayload) response.getPayload();
        // populate the result in the outgoing message:
        outPayload.putValue(MessageParameters.RESULT, xmlResult);

    }

    /**
     * Converts the given file object into a SANFile object.
     * 
     * @param file
     *            the file object to be converted.
     * @return the SANFile object with the length, name, path and last modified
     *         date populated.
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
