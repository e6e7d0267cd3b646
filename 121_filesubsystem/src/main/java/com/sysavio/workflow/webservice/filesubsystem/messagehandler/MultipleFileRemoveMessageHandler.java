/*
 * Deletes one or more paths named in a message. Paths come from a PathList parameter and from each
 * parameter whose name starts with Path, and FilePathResolver merges them into one list.
 * RemoveEmptyParentDir chooses between two routes: the service's bulk removal with parent cleanup,
 * filtered by the configured safe-delete regex, or the per-path loop here. Failures are gathered
 * instead of stopping the run, and one exception lists them all at the end.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.DeleteConfiguration;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.messagehandler.MessageHandler;
import com.sysavio.workflow.webservice.common.util.FilePathResolver;
import com.sysavio.workflow.webservice.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MultipleFileRemoveMessageHandler extends FileManagementMessageHandler implements MessageHandler {
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(MultipleFileRemoveMessageHandler.class));
    
    static final String PATH_LIST = "PathList";

    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        boolean removeEmptyParentDir = false;
        
        Map<String, Object> parameters = message.getParameters();

        // This first pass only checks that some path-like parameter has a non-null trimmed value,
        // so a request holding only blank paths fails before any resolving.
        boolean hasRequiredPath = false;
        for (String paramName : parameters.keySet()) {
            if ((PATH_LIST.equals(paramName) || paramName.startsWith(MessageParameters.PATH))
                    && Util.getStringValueTrimmed(message, paramName) != null) {
                    hasRequiredPath = true;
                    break;
            }
        }
        if(!hasRequiredPath) {
            throw new FileManagementException("At least one of parameter [" + PATH_LIST + ", " + MessageParameters.PATH + "*] is required.");
        }

        List<String> paths = new ArrayList<>();
        for (String name : message.getParameters().keySet()) {
            String value = getParameterValue(message, name);
            // PathList must be tested before the startsWith branch, because "PathList" also begins
            // with "Path"; otherwise the list would be treated as one file path. Keys such as
            // "Path1" and "Path2" each go to addFilePath.
            if (name.equals(PATH_LIST)) {
                FilePathResolver.addPathToList(PATH_LIST, value, paths);
            } else if (name.startsWith(MessageParameters.PATH)) {
                FilePathResolver.addFilePath(value, paths);
            } else if (name.equals(MessageParameters.REMOVE_EMPTY_PARENT_DIR)) {
                // Only the text "true", in any case, turns on parent removal; "yes", "1" or a
                // missing value leave it false.
                removeEmptyParentDir = "true".equalsIgnoreCase(value);
            }
        }
        
        // This is checked again after resolving, because passing the first check does not by
        // itself put anything in paths.
        if (paths.isEmpty()) {
            throw new FileManagementException("Destination " + MessageParameters.PATH + " is not found or does not have value");
        }
        
        List<String> failedPaths = new ArrayList<String>();
        String safeDeleteFileFilterRegex = DeleteConfiguration.getInstance().getSafeDeleteFileFilterRegex();
        logger.info("Neptune setting safeDeleteFileFilterRegex:" + safeDeleteFileFilterRegex);
        if (removeEmptyParentDir) {
            getService().removeFilesAndEmptyParentDirs(paths, failedPaths, safeDeleteFileFilterRegex);
        } else {
            removeFiles(paths, failedPaths);
        }
        if (!failedPaths.isEmpty()) {
            throw new FileManagementException("Failed to remove files " + failedPaths);
        }
        
    }
    
    /**
     * Every path is tried even after a failure, with each error logged and its path recorded, so
     * one bad entry does not block the rest. For example, three paths where the second fails leave
     * one entry in failedPaths.
     */
    private void removeFiles(List<String> paths, List<String> failedPaths) {
        for (String path : paths) {
            try {
                getService().removeFile(path);
            } catch (Exception e) {
                logger.error("Failed to delete file " + path + ", error: " + e.getMessage(), e);
                failedPaths.add(path);
            }
        }
    }

}
