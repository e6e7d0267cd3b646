/*
 * Answers a folder size request: reads Path from the request payload, asks the file management
 * service for the folder's size, and writes it under FolderSize; on an exception that value is
 * never written and the reply becomes a nack.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

/**
 * Determines the folder size of the requested folder.
 */
public class FolderSizeMessageHandler extends FileManagementMessageHandler {

    /**
     * {@inheritDoc}
     * 
     */
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = (WorkflowPayload) message.getPayload();
        String folderPath = payload.getValue(MessageParameters.PATH);

        // perform the get of the folder size:
        long folderSize = getService().getFolderSize(folderPath);

        // handleMessage attaches this payload to the response before calling performOperation, so
        // it already exists here.
        WorkflowPayload outPayload = (WorkflowPayload) response.getPayload();
        outPayload.putValue(MessageParameters.FOLDER_SIZE, Long.toString(folderSize));

    }

}
