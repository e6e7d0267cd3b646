/*
 * Handles a delete-directory request: it checks that the "dir" parameter is present, reads that
 * path from the incoming message and passes it to the service's deleteDirectory call.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a delete folder operation.
 */
public class DeleteFolderMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the directory path to remove.
     */
    static final String DIRECTORY_PATH = "dir";
    
    /**
     * Validation runs before the read, so a missing "dir" stops the request before any delete is
     * tried; messageOut is left untouched.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn,
            WorkflowMessage messageOut) throws FileManagementException {
        
        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH});
        
        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        getService().deleteDirectory(path);
    }
}
