package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a folder content copy operation (recursively with all sub-folder contents).
 */
public class FolderContentCopyMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the source directory path.
     */
    static final String DIRECTORY_PATH = "dir";

    /**
     * The message parameter containing the destination directory path.
     */
    static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * Copies the contents of "dir" into "destinationDir" itself. Unlike FolderCopyMessageHandler,
     * the source folder name is not appended to the destination.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws FileManagementException {

        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        String destinationPath = getParameterValue(messageIn, DESTINATION_DIRECTORY_PATH);

        // The third argument is null because this handler reads no filter parameter. Use the
        // filtered handler when a filter is needed.
        getService().copyDirectory(path, destinationPath, null);
    }
}
