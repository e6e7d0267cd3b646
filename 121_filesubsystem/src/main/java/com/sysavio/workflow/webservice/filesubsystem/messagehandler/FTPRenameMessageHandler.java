/*
 * Renames a file on an FTP server, keeping it in the directory it came from. FromName is an FTP
 * URL split into a host and a remote path. ToName is a plain name joined to the source's parent
 * path to form the target. Both paths go, with per-host credentials, to the service's
 * ftpRenameFile.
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

/**
 * The FTP message handler performs FTP rename file command
 *
 */
public class FTPRenameMessageHandler extends FileManagementMessageHandler {

  private static final Logger logger = new TitleWoContextLogger(
      Logger.getLogger(FTPRenameMessageHandler.class));

  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    logger.debug("Starting rename");

    final WorkflowPayload payload = message.getPayload();
    Util.validateRequired(message, new String[] {"FromName", "ToName"});
    String fromName = payload.getValue("FromName");
    final String newFileName = payload.getValue("ToName");

    if (!fromName.toLowerCase().startsWith("ftp://")) {
      throw new FileManagementException(
          "The host and path must be specified in the FromName parameter:" + fromName);
    }

    String host = FTPUtils.getHostFromFtpUrl(fromName);
    // fromName is reused to hold the remote path, so the host must be read from the URL
    // beforehand.
    fromName = FTPUtils.getFilePathFromFtpUrl(fromName);
    // ToName is appended with no separator added here, so the target's shape depends wholly on
    // what getParentPathForFtpFile returns.
    String url = FTPUtils.getParentPathForFtpFile(fromName) + newFileName;

    final String username = FTPConfigurationManager.getInstance().getUsername(host);
    final String password = FTPConfigurationManager.getInstance().getPassword(host, username);

    logger.debug(String.format("Starting rename file from %s to %s.", fromName, url));
    // The argument order differs from the transfer calls: host and credentials come first, then
    // the source and target paths.
    getService().ftpRenameFile(host, username, password, fromName, url);
    logger.debug(String.format("Finished rename file from %s to %s.", fromName, url));
  }

}
