package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

public class SFTPAuthenticationDownloadMessageHandler extends FileManagementMessageHandler {
    
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPAuthenticationDownloadMessageHandler.class));

    /**
     * Defaults to the shared SFTPFileManager instance; setSftpFileManager swaps the one this
     * handler uses.
     */
    private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();
    
    public void setSftpFileManager(SFTPFileManager sftpFileManager) {
        this.sftpFileManager = sftpFileManager;
    }

    
    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        logger.debug("Start downloading");
        
        WorkflowPayload payload = message.getPayload();
        Util.validateRequired(message, new String[]{MessageParameters.SOURCE_PATH});
        String sourcePath = payload.getValue(MessageParameters.SOURCE_PATH);
        
        Util.validateRequired(message, new String[]{MessageParameters.DESTINATION_PATH});
        String destinationPath = payload.getValue(MessageParameters.DESTINATION_PATH);
        
        Util.validateRequired(message, new String[]{MessageParameters.USERNAME});
        String userName = payload.getValue(MessageParameters.USERNAME);
        String password = payload.getValue(MessageParameters.PASS_WORD);
        
        // Validate source SFTP path
        if (!sourcePath.toLowerCase().startsWith("sftp://")) {
            throw new FileManagementException("The host and file name must be specified in the source SFTP path:"+sourcePath);
        }
        
        String privateKeyPath = payload.getValue(MessageParameters.PRIVAT_KEY_PATH);
        String passphrase = payload.getValue(MessageParameters.PASSPHRASE);
        Util.validatePrivateKeyPathAndPassword(privateKeyPath, password);
        
        // Password and passphrase are logged only as asterisks.
        logger.debug(sourcePath + " | " + destinationPath + " | " + userName + " | ***** | "+privateKeyPath+" | *****");

        logger.debug(String.format("Starting download file from %s to %s.", sourcePath, destinationPath));
        // Password or private key path may be null here, since Username is the only credential in
        // the required lists.
        sftpFileManager.sftpDownloadFileOrDirectory(sourcePath, destinationPath, userName, password, privateKeyPath,passphrase);
        logger.debug(String.format("Finished download file from %s to %s.", sourcePath, destinationPath));
    }

    
}
