/*
 * Moves one file between the local file system and an FTP server, choosing the direction from
 * which path carries the "ftp:" prefix. The FTP side is split into host and path by the two
 * private helpers. The host also serves as the key for looking up a user name and password in the
 * FTPConfigurationManager singleton. The transfer goes through the shared file management service.
 * Any exception, including a malformed URL, reaches handleMessage and becomes a nack.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.filesubsystem.FTPConfigurationManager;

import org.apache.log4j.Logger;

/**
 * Handles a ftp upload/download message.
 */
public class FTPMessageHandler extends FileManagementMessageHandler {
  private static final Logger logger = Logger.getLogger(FTPMessageHandler.class);
  
  private static final String FTP_URL_PREFIX = "ftp:";
  
  /*
   * (non-Javadoc)
   * @see com.sysavio.workflow.webservice.filesubsystem.messagehandler.AbstractMessageHandler#performOperation(com.sysavio.workflow.message.WorkflowMessage, com.sysavio.workflow.message.WorkflowMessage)
   */
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
  throws Exception {
    WorkflowPayload payload = message.getPayload();
    String sourcePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");
    if(sourcePath.toLowerCase().startsWith(FTP_URL_PREFIX)) {
      //download
      String host = getHostFromFtpUrl(sourcePath);
      // Credentials are looked up under the host string exactly as it appears in the URL, with its
      // case kept.
      String userName = FTPConfigurationManager.getInstance().getUserName(host);
      String password = FTPConfigurationManager.getInstance().getPassword(host);
      sourcePath = getFilePathFromFtpUrl(sourcePath);
      // The password is never logged; the debug line prints a fixed mask in its place.
      logger.debug(sourcePath + " | " + destinationPath + " | " + host +
               " | " + userName + " | ****");
      getService().ftpDownload(sourcePath, destinationPath, host, userName, password);
      logger.debug("Finished downloading");
    } else {
      //upload
      String host = getHostFromFtpUrl(destinationPath);
      String userName = FTPConfigurationManager.getInstance().getUserName(host);
      String password = FTPConfigurationManager.getInstance().getPassword(host);
      destinationPath = getFilePathFromFtpUrl(destinationPath);
      logger.debug(sourcePath + " | " + destinationPath + " | " + host +
      " | " + userName + " | ****");
      getService().ftpUpload(sourcePath, destinationPath, host, userName, password);
      logger.debug("Finished uploading");
    }
  }
  
  /**
   * Get the host name from a ftp url. For example "ftp://myhost.example/path/file.txt" will return
   * "myhost.example".
   */
  private String getHostFromFtpUrl(String ftpUrl) {
    return ftpUrl.substring(FTP_URL_PREFIX.length() + 2, ftpUrl.indexOf('/', FTP_URL_PREFIX.length() + 2));
  }
  
  /**
   * Get the file path from a ftp url. For example ftp://myhost.example/path/file.txt" will return
   * "/path/file.txt"
   */
  private String getFilePathFromFtpUrl(String ftpUrl) {
    return ftpUrl.substring(ftpUrl.indexOf('/', FTP_URL_PREFIX.length() + 2));
  }
}
