package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a folder content move operation (recursively with all sub-folder contents).
 */
public class FolderContentMoveMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the source directory path.
     */
    static final String DIRECTORY_PATH = "dir";

    /**
     * The message parameter containing the destination directory path.
     */
    static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * Moves the contents of "dir" into "destinationDir" itself, without appending the source
     * folder name. Both paths are required.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws FileManagementException {

        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        String destinationPath = getParameterValue(messageIn, DESTINATION_DIRECTORY_PATH);

        // The same service call as FolderMoveMessageHandler, but that handler first appends the
        // source name to the destination.
        getService().moveDirectory(path, destinationPath);
    }
}
