package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Renames a file shared on the File System mount.
 */
public class FileRenameMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        // get the source path and new file name:
        String filePath = payload.getValue(MessageParameters.SOURCE_PATH);
        String newFileName = payload.getValue(MessageParameters.DESTINATION_FILENAME);

        // perform the rename:
        getService().renameFile(filePath, newFileName);

    }

}
