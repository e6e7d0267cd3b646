/*
 * Computes an MD5 checksum for the required "Path" and returns it under "checksum" in the response
 * payload. The service is passed a percentage taken from the optional "percent" value.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

public class CreateMD5ChecksumMessageHandler extends FileManagementMessageHandler {

    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
        WorkflowPayload payload = request.getPayload();
        Util.validateRequired(request, "Path");
        String filePath = payload.getValue("Path");
        String percent = payload.getValue("percent");
        // A missing or empty percent becomes "100". Other non-numeric text makes Integer.parseInt
        // throw NumberFormatException out of performOperation.
        if (percent == null || percent.isEmpty()) {
            percent = "100";
        }
        String checksum = getService().computeMD5Checksum(filePath, Integer.parseInt(percent));
        WorkflowPayload outPayload = response.getPayload();
        outPayload.putValue("checksum", checksum);
    }


}
