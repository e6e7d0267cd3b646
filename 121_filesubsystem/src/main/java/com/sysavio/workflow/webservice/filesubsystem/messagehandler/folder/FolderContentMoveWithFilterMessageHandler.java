package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a folder content move operation with an optional file filter expression.
 */
public class FolderContentMoveWithFilterMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the source directory path.
     */
    static final String DIRECTORY_PATH = "dir";

    /**
     * The message parameter containing the destination directory path.
     */
    static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * The message parameter containing an optional file filter expression.
     */
    private static final String FILTER = "filter";

    /**
     * Moves items from "dir" to "destinationDir", optionally limited by "filter". Only the two
     * paths are validated.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws FileManagementException {

        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        String destinationPath = getParameterValue(messageIn, DESTINATION_DIRECTORY_PATH);
        // The filter is optional and is forwarded unchanged even when absent. Its interpretation
        // belongs to the service.
        String filterExp = getParameterValue(messageIn, FILTER);

        // Uses moveFileOrDirectory, not moveDirectory, so the filter can be applied.
        getService().moveFileOrDirectory(path, destinationPath, filterExp);
    }
}
