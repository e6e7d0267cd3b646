/*
 * Handles a create-directory request: it checks that the "dir" parameter is present, reads that
 * path from the incoming message and passes it to the file management service.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a create directory operation.
 */
public class CreateFolderMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the directory path to create.
     */
    static final String DIRECTORY_PATH = "dir";
    
    /**
     * No parameter is written to messageOut, so the outcome shows only in whether the validation
     * or the service call throws.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn,
            WorkflowMessage messageOut) throws FileManagementException {
        
        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH});
        
        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        getService().createDirectory(path);
    }
}
