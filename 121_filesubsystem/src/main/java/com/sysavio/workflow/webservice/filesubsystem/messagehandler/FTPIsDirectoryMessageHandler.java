/*
 * Reports whether a remote FTP path is a directory and writes the answer as a boolean under
 * IsDirectory in the response. The Path URL supplies the host, which keys the credential lookup,
 * and the remote path, which goes with those credentials to the service's ftpIsDirectory.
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

public class FTPIsDirectoryMessageHandler extends FileManagementMessageHandler {

  private static final Logger logger = new TitleWoContextLogger(
      Logger.getLogger(FTPIsDirectoryMessageHandler.class));

  @Override
  protected void performOperation(WorkflowMessage message, WorkflowMessage response)
      throws Exception {
    final WorkflowPayload payload = message.getPayload();
    Util.validateRequired(message, new String[] {"Path"});
    String path = payload.getValue("Path");

    // Only the scheme prefix is checked, ignoring case; whether a host or path follows is left to
    // FTPUtils.
    if (!path.toLowerCase().startsWith("ftp://")) {
      throw new FileManagementException("The host and file name must be specified in the FTP path:"
          + path);
    }

    logger.debug("Parameters got from payload. Getting user and passwd from config.");
    String host = FTPUtils.getHostFromFtpUrl(path);
    final String username = FTPConfigurationManager.getInstance().getUsername(host);
    // The username is resolved first because the password lookup is keyed by host and user
    // together.
    final String password = FTPConfigurationManager.getInstance().getPassword(host, username);

    final String destPath = FTPUtils.getFilePathFromFtpUrl(path);
    logger.debug(destPath + " | " + path + " | " + host + " | " + username);

    logger.debug(String.format("Start checking if directory remote path %s from %s.", destPath,
        host));
    boolean isDirectory = getService().ftpIsDirectory(destPath, host, username, password);
    // Written only after the service call returns, so if ftpIsDirectory throws, IsDirectory is not
    // set.
    response.putValue("IsDirectory", isDirectory);
    logger.debug(String.format("Finished checking if directory remote path %s from %s.", destPath,
        host));
  }

}
