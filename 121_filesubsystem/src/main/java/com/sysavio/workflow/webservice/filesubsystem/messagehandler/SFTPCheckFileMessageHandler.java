package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

public class SFTPCheckFileMessageHandler extends FileManagementMessageHandler {
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPCheckFileMessageHandler.class));

    /**
     * Defaults to the shared SFTPFileManager instance; the setter swaps the one this handler uses.
     */
    private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();
    
    public void setSftpFileManager(SFTPFileManager sftpFileManager) {
        this.sftpFileManager = sftpFileManager;
    }

    
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        logger.debug("Starting sftp checking file or directory");
        
        WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.PATH});

        String path = payload.getValue(MessageParameters.PATH);

        // Validate SFTP path
        if (!path.toLowerCase().startsWith("sftp://")) {
            throw new FileManagementException("The host and file name must be specified in the SFTP path:"+path);
        }
        
        logger.debug(String.format("Start checking file or directory %s", path));
        // Unlike the SFTP transfer handlers, this one reads and passes no user name, password or
        // key; pathExists receives only the path.
        boolean isExisting = sftpFileManager.pathExists(path);
        // Stored as a boolean value, so a missing remote path is reported as false on the
        // response.
        response.putValue(MessageParameters.IS_EXISTING, isExisting);
        logger.debug(String.format("Finished checking file or directory %s", path));
        logger.debug("checking result: "+isExisting);
        
    }

    
}
