/*
 * Reads SourceFiles and DestinationPath from the request payload and passes both strings unchanged
 * to the service's archiveFiles call. The response is left untouched, so success shows only as the
 * absence of an exception.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

public class ArchiveFilesMessageHandler extends FileManagementMessageHandler {
    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
        Util.validateRequired(request, "SourceFiles", "DestinationPath");

        WorkflowPayload payload = request.getPayload();
        String inputFiles = payload.getValue("SourceFiles");
        String destinationPath = payload.getValue("DestinationPath");

        getService().archiveFiles(inputFiles, destinationPath);
    }
}
