package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

/**
 * The FTP message handler performs FTP related file manipulation commands (like download or upload)
 *
 */
public class FTPMessageHandler extends FileManagementMessageHandler {

  private static final Logger logger = new TitleWoContextLogger(
      Logger.getLogger(FTPMessageHandler.class));

  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {

    final WorkflowPayload payload = message.getPayload();

    Util.validateRequired(message, new String[] {"SourcePath", "DestinationPath"});
    String sourcePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");

    boolean download = sourcePath.toLowerCase().startsWith("ftp://");
    boolean upload = destinationPath.toLowerCase().startsWith("ftp://");

    // Together with the next check, this leaves only cases with exactly one FTP side, so the later
    // else branch can treat the request as an upload.
    if (download && upload) {
      throw new FileManagementException(
          "Only one of the source or the destination paths could be an FTP path.");
    }
    if (!download && !upload) {
      throw new FileManagementException(
          "Either the source or the destination path must be a valid FTP path.");
    }

    if (download) {
      if (sourcePath.equalsIgnoreCase("ftp://")) {
        throw new FileManagementException(
            "The host and file name must be specified in the source FTP path:" + sourcePath);
      }
      String host = FTPUtils.getHostFromFtpUrl(sourcePath);
      final String user = FTPConfigurationManager.getInstance().getUsername(host);
      final String pass = FTPConfigurationManager.getInstance().getPassword(host, user);
      // The URL is replaced by its remote path only after the host has been taken from it, so
      // these lines must keep this order.
      sourcePath = FTPUtils.getFilePathFromFtpUrl(sourcePath);
      logger.debug(sourcePath + " | " + destinationPath + " | " + host + " | " + user);
      getService().ftpDownload(sourcePath, destinationPath, host, user, pass);
      logger.debug("Finished downloading");
    } else {
      if (destinationPath.equalsIgnoreCase("ftp://")) {
        throw new FileManagementException(
            "The host name must be specified in the destination FTP path:" + destinationPath);
      }
      String host = FTPUtils.getHostFromFtpUrl(destinationPath);
      final String user = FTPConfigurationManager.getInstance().getUsername(host);
      final String pass = FTPConfigurationManager.getInstance().getPassword(host, user);
      // Same order as the download branch: host and credentials come from the full URL before it
      // is reduced to a path.
      destinationPath = FTPUtils.getFilePathFromFtpUrl(destinationPath);
      logger.debug(sourcePath + " | " + destinationPath + " | " + host + " | " + user);
      getService().ftpUpload(sourcePath, destinationPath, host, user, pass);
      logger.debug("Finished uploading");
    }
  }


}
