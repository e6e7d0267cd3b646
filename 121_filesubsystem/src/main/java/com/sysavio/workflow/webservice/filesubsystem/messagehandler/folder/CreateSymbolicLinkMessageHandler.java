package com.sysavio.workflow.webservice.filesubsystem.messagehandler.folder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.messagehandler.FileManagementMessageHandler;

/**
 * Implements message handling for a create symbolic link operation.
 */
public class CreateSymbolicLinkMessageHandler extends FileManagementMessageHandler {

    /**
     * The message parameter containing the link path.
     */
    public static final String LINK = "link";
    
    /**
     * The message parameter containing the target path.
     */
    public static final String TARGET = "target";
    
    /**
     * Creates a symbolic link at the "link" path pointing to the "target" path. Both parameters
     * are required and no output is written.
     */
    @Override
    protected void performOperation(final WorkflowMessage messageIn,
            WorkflowMessage messageOut) throws Exception {
        
        // Verify pre-conditions
        Util.validateRequired(messageIn, new String[]{LINK, TARGET});
        
        String link = getParameterValue(messageIn, LINK);
        String target = getParameterValue(messageIn, TARGET);
        // Keep the argument order as link first, then target. Swapping them would create the link
        // at the target location.
        getService().createSymbolicLink(link, target);
    }
}
