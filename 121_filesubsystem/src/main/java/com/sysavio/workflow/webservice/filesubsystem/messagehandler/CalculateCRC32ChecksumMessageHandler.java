/*
 * Takes a file path from the request, asks the service for its CRC32 checksum and writes the
 * result into the response under "checksum", using the base class's parameter getter and setter.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.util.Util;

public class CalculateCRC32ChecksumMessageHandler extends FileManagementMessageHandler {
    /**
     * Package-private, unlike CHECKSUM, so other classes in this package can use the same request
     * key.
     */
    final static String FILE_PATH = "filePath";
    private static final String CHECKSUM = "checksum";

    @Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
        Util.validateRequired(request, FILE_PATH);

        String filePath = getParameterValue(request, FILE_PATH);
        String checksum = getService().computeCRC32Checksum(filePath);

        setParameterValue(response, CHECKSUM, checksum);
    }
}
