package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;

/**
 * This class acts as the message handler for copying files with SFTP.<br><br>
 * 
 * It will validate the required input parameters before doing the sftp copy.<br><br>
 * 
 * Required Parameters:
 *    <ul>
 *       <li><b>SourcePath</b> - the source path of the file or directory</li>
 *       <li><b>DestinationPath</b> - the destination path of the file or directory</li>
 *    </ul>
 * 
 * Exactly one of the two paths must start with "sftp://".
 * Note that it does not support copying the files or directories from one sftp host to another sftp host directly.
 * And it can only do downloading from sftp to local location or uploading from one local location to sftp.  
 */
public class SFTPMessageHandler extends FileManagementMessageHandler // NOSONAR
{   
	/**
	 * Shared instance from getInstance() unless setSftpFileManager swaps it.
	 */
	private SFTPFileManager sftpFileManager = SFTPFileManager.getInstance();
	
	public void setSftpFileManager(SFTPFileManager sftpFileManager) {
		this.sftpFileManager = sftpFileManager;
	}
	
	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		WorkflowPayload payload = message.getPayload();
		
		Util.validateRequired(message, new String[]{"SourcePath", "DestinationPath"});
		String sourcePath = payload.getValue("SourcePath");
		String destinationPath = payload.getValue("DestinationPath");
		
		// Find out if the source or destination path is sftp path
		boolean download = sourcePath.toLowerCase().startsWith("sftp://");
		boolean upload = destinationPath.toLowerCase().startsWith("sftp://");
		
		if (download && upload) {
			throw new FileManagementException("Only one of the source or the destination paths could be an SFTP path.");
		} else if (!download && !upload) {
			throw new FileManagementException("Either the source or the destination path must be a valid SFTP path.");
		}

		// By this point exactly one flag is true, so the else branch always means upload.
		if (download) {
			// Check if the host:port and file name is specified in the source path
			download(sourcePath, destinationPath);
		} else {
			// Check if the host:port and file name is specified in the destination path
			upload(sourcePath, destinationPath);
		}
	}
   
    /**
     * Keeps its own prefix check, so the rule holds for any caller and not only performOperation.
     */
    private void upload(String sourcePath, String destinationPath) throws FileManagementException {
    	if (!destinationPath.toLowerCase().startsWith("sftp://")) {
    		throw new FileManagementException("The host and file name must be specified in the destination SFTP path:" + destinationPath);
    	}
     
        sftpFileManager.sftpUploadFileOrDirectory(sourcePath, destinationPath);
    }
    
    private void download(String sourcePath, String destinationPath) throws FileManagementException {
        if (!sourcePath.toLowerCase().startsWith("sftp://")) {
   			throw new FileManagementException("The host and file name must be specified in the source SFTP path:" + sourcePath);
   		}
         
        sftpFileManager.sftpDownloadFileOrDirectory(sourcePath, destinationPath);
    }    
}
