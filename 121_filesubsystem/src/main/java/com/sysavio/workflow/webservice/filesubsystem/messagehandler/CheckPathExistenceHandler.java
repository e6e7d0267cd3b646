/*
 * Reports whether a path exists by storing a boolean under "FileExistence" in the response.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;

import org.apache.commons.lang.StringUtils;

public class CheckPathExistenceHandler extends FileManagementMessageHandler {
    final static String FILE_EXISTENCE = "FileExistence";

    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = request.getPayload();
        String path = payload.getValue("Path");
        // A blank or absent Path gives false without calling the service, because the &&
        // short-circuits. No required-field check is made first.
        response.putValue(FILE_EXISTENCE, StringUtils.isNotBlank(path) && getService().pathExists(path));
    }
}
