package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.common.util.ftp.FTPConfigurationManager;
import com.sysavio.workflow.webservice.filesubsystem.SFTPFileManager;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

/**
 * The FTP message handler performs FTP related file manipulation commands (like download or upload)
 *
 */
public class FTPUploadMessageHandler extends FileManagementMessageHandler {

  private static final Logger logger = new TitleWoContextLogger(
      Logger.getLogger(FTPUploadMessageHandler.class));

  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    logger.debug("Starting upload");

    final WorkflowPayload payload = message.getPayload();
    Util.validateRequired(message, new String[] {"SourcePath", "DestinationPath"});
    String sourcePath = payload.getValue("SourcePath");
    String destinationPath = payload.getValue("DestinationPath");

    // These lookups run for every request that passes validation, including requests the final
    // else later rejects.
    String host = FTPUtils.getHostFromFtpUrl(destinationPath);
    final String user = FTPConfigurationManager.getInstance().getUsername(host);
    final String pass = FTPConfigurationManager.getInstance().getPassword(host, user);
    String destinationFilePath = FTPUtils.getFilePathFromFtpUrl(destinationPath);

    logger.debug(String.format("Starting upload file %s to %s.", sourcePath, destinationPath));

    String destinationPathLow = destinationPath.toLowerCase();

    if (destinationPathLow.startsWith("ftp://")) {
      getService().ftpUploadFileOrDirectory(sourcePath, destinationFilePath, host, user, pass);
    } else if (destinationPathLow.startsWith("sftp://")) {
      // Receives the full URL, not destinationFilePath, together with the credentials looked up
      // for the host; the last two arguments are passed as null.
      SFTPFileManager.getInstance()
          .sftpUploadFileOrDirectory(sourcePath, destinationPath, user, pass, null, null);
    } else {
      throw new FileManagementException(
          "The host and file name must be specified in the FTP path:" + destinationPath);
    }

    logger.debug(String.format("Finished upload file %s to %s.", destinationPath, host));
  }

}
