package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

import org.apache.commons.lang.StringUtils;

/**
 * Implements message handling for a Folder copy operation. Optionally can include
 * subfolder contents and file filter expressions.
 */
public class FolderContentCopyWithFilterMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the directory path to copy.
     */
    static final String DIRECTORY_PATH = "dir";
    
    /**
     * The message parameter containing the directory path to copy the source directory into.
     */
    static final String DESTINATION_DIRECTORY_PATH = "destinationDir";

    /**
     * The message parameter containing an optional file filter expression.
     */
    private static final String FILTER = "filter";
    
    /**
     * The message parameter containing an optional sub-folder inclusion rule.
     */
    private static final String IS_SUBFOLDER_INCLUDED = "isSubFolderIncluded";
    
    /**
     * Only the two directory paths are required. "filter" and "isSubFolderIncluded" are optional
     * and may be absent from the message.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn, WorkflowMessage messageOut) throws FileManagementException {
        
        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{DIRECTORY_PATH, DESTINATION_DIRECTORY_PATH});

        String path = getParameterValue(messageIn, DIRECTORY_PATH);
        String destinationPath = getParameterValue(messageIn, DESTINATION_DIRECTORY_PATH);
        // Not validated, so this is passed to the service as whatever getParameterValue returns
        // for a missing parameter.
        String filterExp = getParameterValue(messageIn, FILTER);
        String isSubFolderIncludedStr = getParameterValue(messageIn, IS_SUBFOLDER_INCLUDED);

        // Defaults to true, so sub-folders are copied unless the caller explicitly opts out.
        Boolean isSubFolderIncluded = true;
        /* Convert String values of this parameter to Boolean.
         * A blank value is treated as true; otherwise the parameter is true only when
         * the string 'true' (ignore case) is passed, and false for any other value.
         */
        if (StringUtils.isNotBlank(isSubFolderIncludedStr)) {
            // Values are not trimmed: " true" parses as false, and so do "1" and "yes". Only case
            // is ignored, as in "TRUE".
            isSubFolderIncluded = Boolean.parseBoolean(isSubFolderIncludedStr);
        }
        
        // isSubFolderIncluded is never null at this point, since it starts true and parseBoolean
        // returns a primitive.
        getService().copyDirectory(path, destinationPath, filterExp, isSubFolderIncluded);
    }
}
