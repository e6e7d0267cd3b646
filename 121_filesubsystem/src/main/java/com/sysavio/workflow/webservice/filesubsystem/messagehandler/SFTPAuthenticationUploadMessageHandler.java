package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

public class SFTPAuthenticationUploadMessageHandler extends FileManagementMessageHandler {
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPAuthenticationUploadMessageHandler.class));

    /**
     * Defaults to the shared SFTPFileManager instance; the setter swaps the one this handler uses.
     */
    private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();
    
    public void setSftpFileManager(SFTPFileManager sftpFileManager) {
        this.sftpFileManager = sftpFileManager;
    }

    
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        logger.debug("Starting sftp authentication upload");
        
        WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.SOURCE_PATH, MessageParameters.DESTINATION_PATH, MessageParameters.USERNAME});
        
        String sourcePath = payload.getValue(MessageParameters.SOURCE_PATH);
        String destinationPath = payload.getValue(MessageParameters.DESTINATION_PATH);
        String userName = payload.getValue(MessageParameters.USERNAME);
        String password = payload.getValue(MessageParameters.PASS_WORD);
        
        String privateKeyPath = payload.getValue(MessageParameters.PRIVAT_KEY_PATH);
        String passphrase = payload.getValue(MessageParameters.PASSPHRASE);
        // In this handler credential validation comes before the destination scheme check, the
        // reverse of the download handler's order.
        Util.validatePrivateKeyPathAndPassword(privateKeyPath, password);
        
        // Validate destination SFTP path
        if (!destinationPath.toLowerCase().startsWith("sftp://")) {
            throw new FileManagementException("The host and file name must be specified in the destination SFTP path:"+destinationPath);
        }
        
        // Password and passphrase appear only as asterisks in the log.
        logger.debug(sourcePath + " | " + destinationPath + " | " + userName + " | ***** | "+privateKeyPath+" | *****");
        logger.debug(String.format("Starting upload file %s to %s.",sourcePath, destinationPath));
        sftpFileManager.sftpUploadFileOrDirectory(sourcePath, destinationPath, userName, password, privateKeyPath,passphrase);
        logger.debug(String.format("Finished upload file %s to %s.",sourcePath, destinationPath));
        
    }

    
}
