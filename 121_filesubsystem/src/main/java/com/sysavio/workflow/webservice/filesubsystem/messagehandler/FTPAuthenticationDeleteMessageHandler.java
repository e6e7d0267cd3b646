/*
 * Deletes a remote path using the username and password the caller supplies in the request. Path,
 * Username and Password are each validated just before being read. The host is derived from the
 * Path URL with FTPUtils, and the full path, host and credentials go to the service's deletePath.
 */
package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowPayload;
import com.sysavio.workflow.webservice.common.util.Util;
import com.sysavio.workflow.webservice.filesubsystem.util.FTPUtils;

import org.apache.log4j.Logger;

public class FTPAuthenticationDeleteMessageHandler  extends FileManagementMessageHandler{
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(FTPAuthenticationDeleteMessageHandler.class));
	@Override protected void performOperation(WorkflowMessage request, WorkflowMessage response) throws Exception {
		
		WorkflowPayload payload = request.getPayload();
		
		Util.validateRequired(request, "Path");
		String path = payload.getValue("Path");
		
		Util.validateRequired(request, "Username");
		String userName =  payload.getValue("Username");
		
		Util.validateRequired(request, "Password");
		String password =  payload.getValue("Password");
		
		logger.debug("Parameters got from payload. Getting user and passwd from config.");
        // The whole Path, not just its file part, is passed to deletePath alongside the extracted
        // host.
        String host = FTPUtils.getHostFromFtpUrl(path);        
        getService().deletePath(path, host, userName, password);
		
	}
}
