/*
 * Uploads a local file or directory to an FTP server and passes an optional file-name pattern
 * through to the service. The destination FTP URL is split into a host and a remote path. The host
 * keys the credential lookup in FTPConfigurationManager, and the transfer is handed to the
 * service's ftpUploadFileOrDirectory.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPFilteredUploadMessageHandler extends FileManagementMessageHandler {

  private static final Logger logger = new TitleWoContextLogger(
      Logger.getLogger(FTPFilteredUploadMessageHandler.class));

  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    logger.debug("Starting filter upload");

    final WorkflowPayload payload = message.getPayload();
    // Fails before any lookup if either required key is missing; FileNamePattern is optional and
    // may be null.
    Util.validateRequired(message, new String[] {"SourcePath", "DestinationPath"});
    String sourcePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");
    String fileNamePattern = payload.getValue("FileNamePattern");

    if (!destinationPath.toLowerCase().startsWith("ftp://")) {
      throw new FileManagementException(
          "The host and file name must be specified in the destination FTP path:"
              + destinationPath);
    }

    String host = FTPUtils.getHostFromFtpUrl(destinationPath);
    final String user = FTPConfigurationManager.getInstance().getUsername(host);
    // The password is keyed by both the host and the user name just resolved, so the username
    // lookup must come first.
    final String pass = FTPConfigurationManager.getInstance().getPassword(host, user);
    String destinationFilePath = FTPUtils.getFilePathFromFtpUrl(destinationPath);

    logger.debug(String.format("Starting filter upload file %s to %s with pattern %s .",
        sourcePath, destinationPath, fileNamePattern == null ? "" : fileNamePattern));

    // Only the stripped remote path reaches the service; host and credentials travel as separate
    // arguments, and a null pattern is passed unchanged.
    getService().ftpUploadFileOrDirectory(sourcePath, destinationFilePath, host, user, pass,
        fileNamePattern);
    logger.debug(String.format("Finished fitler upload file %s to %s with pattern %s .",
        destinationPath, host, fileNamePattern == null ? "" : fileNamePattern));

  }

}
