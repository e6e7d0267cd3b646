package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

import org.apache.log4j.Logger;

/**
 * This class acts as the message handler for SFTP deletion.<br><br>
 * 
 * It will validate the required input parameters before doing the deletion.<br><br>
 * 
 * Required Parameters:
 *    <ul>
 *       <li><b>Path</b> - the path of the directory or file to be deleted. It should start with "sftp://"</li>
 *    </ul>
 */
public class SFTPDeleteMessageHandler extends FileManagementMessageHandler
{
    /**
     * Wraps the log4j logger in TitleWoContextLogger, so this handler's entries go through that
     * wrapper.
     */
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SFTPDeleteMessageHandler.class));

    /**
     * Starts as the shared instance from getInstance(). setSftpFileManager replaces it for this
     * handler only.
     */
    private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();

    public void setSftpFileManager(SFTPFileManager sftpFileManager) {
        this.sftpFileManager = sftpFileManager;
    }

    @Override
    protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
        logger.debug("Starting sftp delete");

        WorkflowPayload payload = message.getPayload();

        Util.validateRequired(message, new String[]{"Path"});
        String path = payload.getValue("Path");

        // Check if the host:port and file name is specified in the path
        if (!path.toLowerCase().startsWith("sftp://")) {
            throw new FileManagementException("The host and file name must be specified in the SFTP path:" + path);
        }

        logger.debug(String.format("Start deleting file %s.", path));
        // The same call serves files and directories, and no type check happens here.
        sftpFileManager.sftpDeleteFileOrDirectory(path);
        logger.debug(String.format("Finished deleting file %s.", path));
    }
}
