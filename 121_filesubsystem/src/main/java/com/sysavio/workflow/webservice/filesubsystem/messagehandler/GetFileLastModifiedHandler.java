/*
 * Answers a request for one path's last-modified time. The required Path parameter is checked and
 * read from the payload, then passed to the shared file service, and the returned long is put on
 * the response.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;

/**
 * Return the last modified timestamp of a file or directory
 */
public class GetFileLastModifiedHandler extends FileManagementMessageHandler {
    
    private static final String LAST_MODIFIED = "LastModified";
    
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        
        WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.PATH});
        String path = payload.getValue(MessageParameters.PATH);
        long lastModified = getService().fetchFileLastModifiedTimestamp(path);
       
        // The long is stored as its decimal string under "LastModified", not as a number.
        response.putValue(LAST_MODIFIED, String.valueOf(lastModified));
    }

}
