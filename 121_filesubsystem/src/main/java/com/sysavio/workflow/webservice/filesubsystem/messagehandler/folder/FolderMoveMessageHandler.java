package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements message handling for a move folder operation.
 */
public class FolderMoveMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the source directory path.
     */
    static final String DIRECTORY_PATH = "dir";

    /**
     * The message parameter containing the directory path to move the source directory into.
     */
    static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * Moves the source folder itself into the destination. "/tmp/test" moved to "/tmp/out" yields
     * "/tmp/out/test".
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws FileManagementException {

        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        // full path of source directory such as /tmp/test
        String path = messageIn.getPayload().getValue(DIRECTORY_PATH);

        // get the name of directory, sample value: test
        String directoryName = FilenameUtils.getName(path);

        // full path of destination directory such as /tmp
        String destinationPath = messageIn.getPayload().getValue(DESTINATION_DIRECTORY_PATH);

        // Adding name of source directory to destination directory path.
        // So if source directory is /tmp/test and destination directory is /tmp, then full destination directory will be
        // /tmp/test

        if (StringUtils.isNotBlank(directoryName)) {
            // Prevents a double slash when the destination already ends with "/". A trailing "\"
            // is not recognised and gets "/" appended.
            if (destinationPath.endsWith("/")) {
                destinationPath += directoryName;
            } else {
                destinationPath += "/" + directoryName;
            }
        }

        // A source with a trailing "/" yields a blank name, so the move targets the destination
        // path unchanged.
        getService().moveDirectory(path, destinationPath);
    }
}
