package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

public class SFTPAuthenticationDeleteMessageHandler extends FileManagementMessageHandler {
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPAuthenticationDeleteMessageHandler.class));

    /**
     * Defaults to the shared SFTPFileManager instance; the setter replaces it for this handler
     * only.
     */
    private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();
    
    public void setSftpFileManager(SFTPFileManager sftpFileManager) {
        this.sftpFileManager = sftpFileManager;
    }

    
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        logger.debug("Starting sftp authentication delete");
        
        WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.PATH, MessageParameters.USERNAME});

        String path = payload.getValue(MessageParameters.PATH);
        if (!path.toLowerCase().startsWith("sftp://")) {
            throw new FileManagementException("The host and file name must be specified in the SFTP path:"+path);
        }
        
        String userName = payload.getValue(MessageParameters.USERNAME);
        String password = payload.getValue(MessageParameters.PASS_WORD);

        String privateKeyPath = payload.getValue(MessageParameters.PRIVAT_KEY_PATH);
        String passphrase = payload.getValue(MessageParameters.PASSPHRASE);
        
        Util.validatePrivateKeyPathAndPassword(privateKeyPath, password);
        
        // Password and passphrase are printed as asterisks; only the path, user name and key path
        // appear in the log.
        logger.debug(path + " | " + userName + " | ***** | "+privateKeyPath+" | *****");

        logger.debug(String.format("Start deleting file %s ",path));
        
        sftpFileManager.sftpDeleteFileOrDirectory(path, userName, password, privateKeyPath, passphrase);
        
        logger.debug(String.format("Finished deleting file %s.",path));
        
    }

    
}
