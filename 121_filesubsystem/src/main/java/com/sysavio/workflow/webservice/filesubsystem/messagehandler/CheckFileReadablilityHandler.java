/*
 * Tells whether the service reports a path as readable. The required "Path" parameter is read
 * through the base class, and the service's boolean answer is put into the response under
 * "FileReadable".
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;

public class CheckFileReadablilityHandler extends FileManagementMessageHandler {

    private static final String FILE_READABLE = "FileReadable";

    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws FileManagementException {
        Util.validateRequired(request, "Path");

        String path = getParameterValue(request, "Path");

        response.putValue(FILE_READABLE, getService().isReadable(path));
    }

}
