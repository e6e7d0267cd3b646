package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Implements message handling for a copy folder operation.
 */
public class FolderCopyMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the source directory path for request. Such as 
     * <examples>
     * <example>/tmp/test</example>
     * </examples>
     */
    private static final String DIRECTORY_PATH = "dir";

    /**
     * The message parameter containing the destination directory path for request. Such as 
     * <examples>
     * <example>/tmp</example>
     * </examples>
     */
    private static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * Copies the source folder itself into the destination. "/tmp/test" copied to "/tmp/out"
     * yields "/tmp/out/test".
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws FileManagementException {

        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        // Values are read straight from the payload rather than through getParameterValue.
        WorkflowPayload payload = messageIn.getPayload();

        // full path of source directory such as /tmp/test
        String path = payload.getValue(DIRECTORY_PATH);

        // get the name of directory, sample value: test
        String directoryName = FilenameUtils.getName(path);

        // full path of destination directory such as /tmp
        String destinationPath = payload.getValue(DESTINATION_DIRECTORY_PATH);

        // Adding name of source directory to destination directory path.
        // So if source directory is /tmp/test and destination directory is /tmp, then full destination directory will be
        // /tmp/test

        if (StringUtils.isNotBlank(directoryName)) {
            // Avoids a double slash: "/tmp/" + "test" gives "/tmp/test". Only "/" is checked, so a
            // destination ending in "\" still gets "/" appended.
            if (destinationPath.endsWith("/")) {
                destinationPath += directoryName;
            } else {
                destinationPath += "/" + directoryName;
            }
        }

        // If the source ends with "/", as in "/tmp/test/", getName returns "" and the destination
        // is left unchanged. The contents then land directly in the destination.
        getService().copyDirectory(path, destinationPath, null);
    }
}
