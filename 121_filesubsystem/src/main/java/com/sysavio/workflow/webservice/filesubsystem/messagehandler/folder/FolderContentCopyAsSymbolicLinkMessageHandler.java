package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a file copy as symbolic link operation (recursively with all sub-folder contents).
 */
public class FolderContentCopyAsSymbolicLinkMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the source directory path.
     */
    static final String DIRECTORY_PATH = "dir";

    /**
     * The message parameter containing the destination directory path.
     */
    static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * Recreates the contents of "dir" under "destinationDir" as symbolic links rather than copies.
     * Both paths are required and no output is written.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws Exception {

        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        String destinationPath = getParameterValue(messageIn, DESTINATION_DIRECTORY_PATH);

        // Paths are passed exactly as read, with no normalization or trailing-slash handling.
        getService().copyDirectoryContentAsSymbolicLink(path, destinationPath);
    }
}
