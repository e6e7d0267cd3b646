/*
 * Generic watch-folder handler that turns each newly created file into a control WorkflowMessage
 * and removes the file once the message is sent. fileCreated waits for the copy to finish, and
 * prepareMessage fills in the file's path, size, name, last-modified time and type plus a WPCL
 * command from parameterList. Dispatcher.send delivers the message before the file is deleted. A
 * timeout or an error before sending triggers handleFailure, which sends a nack with the same
 * details and moves the file to the failed folder.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Map;

import org.apache.log4j.Logger;

public class DefaultProcess implements IProcess {

	private static final Logger logger = Logger.getLogger(DefaultProcess.class);	
	private static final String SOURCE_URL = "SourceURL";
	private static final String DPS_MESSAGE_UID = "DefaultProcess.MessageUID";
	private static final String THREAD_SLEEP_TIME = "ThreadSleepTime";
	private static final String MAX_COPY_WAIT_TIME = "MaxCopyWaitTime";
	private static final String FAILED_FOLDER = "FailedFolder";

	/**
	 * Supplies dateFormat, command and the selector, priority and prioritySelector command
	 * parameters. The no-argument constructor leaves it null, and both prepareMessage and
	 * handleFailure read it.
	 */
	private Map<String, String> parameterList;

	public DefaultProcess() {
	}

	public DefaultProcess(Map<String, String> parameterList) {
		this.parameterList = parameterList;
	}

	public void fileCreated(FileInfo fileInfo) {		
		logger.debug("File created event called for: " + fileInfo.getAbsolutePath());
		String errorMessage;
		// Starts empty so the error text below still builds if reading the FailedFolder property
		// itself throws.
		String failedFolder = "";
		
		try
		{
			failedFolder = getProperty(FAILED_FOLDER) + "\\";
			int threadSleepTime = Integer.parseInt(getProperty(THREAD_SLEEP_TIME));
			int maxCopyTime = Integer.parseInt(getProperty(MAX_COPY_WAIT_TIME));
						
			// The empty branch means success, and the method falls through to building the
			// message.
			if (ProcessUtil.newInstance().waitTillFileCopyComplete( fileInfo.getAbsolutePath(), threadSleepTime, maxCopyTime))
			{
					//proceed to preparing message		
			}
			else
			{
				errorMessage= "File not found or Max wait time for completion of file copy exceeded for: " + fileInfo.getAbsolutePath();
				logger.error(errorMessage);	
				handleFailure(errorMessage, fileInfo);											
				return;
			}
			
		}
		catch (Exception e)
		{
			// Errors reading properties, parsing the numbers or waiting for the copy all go to
			// handleFailure.
			errorMessage = "Exception while creating file: " + failedFolder + fileInfo.getName();
			logger.error(errorMessage, e);					
			handleFailure(errorMessage + " | " + e.getMessage(), fileInfo);											
			return;
		}
		
		
		WorkflowMessage message = null;
		try {		
			message = prepareMessage(fileInfo);
		}
		catch (Exception e) {
			errorMessage = "Exception while preparing Message: " + failedFolder + fileInfo.getName();
			logger.error(errorMessage, e);					
			handleFailure(errorMessage + " | " + e.getMessage(), fileInfo);		
			return;
		}
		
		// If sending fails, the file stays in the watch folder and no nack is sent.
		try {
			logger.debug("Message Created is " + message.getPayload());
			Dispatcher.send(message);
		} catch (Exception e) {
			logger.error("Unable to send  message to Watch Point", e);
			return;
		}
	
		
		// Deletion follows a successful send only. A delete error is logged, and the message stays
		// sent.
		try {
			ProcessUtil.newInstance().deleteFile(
					fileInfo.getAbsolutePath());	
		} catch (Exception e) {
			logger.error("Exception in deleting the  file: "
					+ fileInfo.getAbsolutePath(), e);
		}

		

	}

	public void fileDeleted(FileInfo fileInfo) {
		logger.info("File deleted event called for: " + fileInfo.getAbsolutePath());
		

	}


	public void fileUpdated(FileInfo fileInfo) {
	
		logger.info("File updated event called for: " + fileInfo.getAbsolutePath());
		
	}

	private WorkflowMessage prepareMessage(FileInfo fileInfo) throws Exception
	{
		logger.debug("Preparing  message");	
		
		// A missing dateFormat entry leaves this null, and the SimpleDateFormat constructor then
		// throws NullPointerException, which fileCreated reports through handleFailure.
		String DATE_FORMAT = parameterList.get("dateFormat");
	
		// Creating WPCLCommand object specific to WatchFolder
		Map<String, String> exCmdParamList = getCommandParameters();
		WPCLCommand wpclCmd = new WPCLCommand(parameterList.get("command"));
		wpclCmd.setParameters(exCmdParamList);
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		// Preping  Watch Point Message
		
		WorkflowMessage message = new WorkflowMessage(
				new MessageUIDImpl(
						getProperty(DPS_MESSAGE_UID)),
				WorkflowMessage.MessageType.control);
		message.setSource(new HTTPDevice(getProperty(SOURCE_URL)));
		message.putValue("filePath", fileInfo.getAbsolutePath());
		message.putValue("fileSize", Long.valueOf(fileInfo.getSize()).toString());
		message.putValue("fileName", fileInfo.getName());
		// The value is passed to Date as milliseconds and rendered with the configured pattern;
		// for example, pattern yyyyMMdd gives eight digits.
		message.putValue("lastModified", sdf.format(new Date(fileInfo.getLastModified())).toString());
		message.putValue("fileType", fileInfo.getExtension());
		message.setCommand(wpclCmd);
		
		return message;
	}

	/**
	 * Keeps only the selector, priority and prioritySelector entries. Keys match
	 * case-insensitively but keep their original spelling, so Priority=5 is copied as Priority=5.
	 */
	private Map<String, String> getCommandParameters() {
		Map<String, String> cmdParamList = new HashMap<String, String>();
		for (String key : parameterList.keySet()) {
			if (key.equalsIgnoreCase("selector")
					|| key.equalsIgnoreCase("priority")
					|| key.equalsIgnoreCase("prioritySelector")) {
				cmdParamList.put(key, parameterList.get(key));
			}
		}

		return cmdParamList;
	}

	/**
	 * Sends a nack carrying the same file details plus error-message, with the command name but
	 * none of the selector parameters, then moves the file. The two steps sit in separate try
	 * blocks, so the move is attempted even when the nack cannot be built or sent.
	 */
	private void handleFailure(String errorMessage, FileInfo fileInfo) {

		logger.debug("Sending Failure message to Workflow");

		try {
			String DATE_FORMAT = parameterList.get("dateFormat");
			
			SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);

			WorkflowMessage message = new WorkflowMessage(
					new MessageUIDImpl(
							getProperty(DPS_MESSAGE_UID)),
					WorkflowMessage.MessageType.nack);
			message.setSource(new HTTPDevice(
					getProperty(SOURCE_URL)));
			message.putValue("filePath", fileInfo.getAbsolutePath());
			message.putValue("fileSize", Long.valueOf(fileInfo.getSize()).toString());
			message.putValue("fileName", fileInfo.getName());
			message.putValue("lastModified", sdf.format(new Date(fileInfo.getLastModified())).toString());
			message.putValue("fileType", fileInfo.getExtension());
			message.setCommand(new WPCLCommand(parameterList.get("command")));
			message.putValue("error-message",
					errorMessage);			
			Dispatcher.send(message);
			
		}

		catch (Exception e) {
			logger.error(
					"Exception while sending  Failure messsage to Workflow",
					e);
		}
		
		try {
			String failedFolder = getProperty(FAILED_FOLDER) + "\\";
			ProcessUtil.newInstance().moveFile(fileInfo.getAbsolutePath(), failedFolder);
		}
		catch (Exception e) {
			logger.error("Exception while moving the  file to the failed folder", e);
			
		}
	}
	
	private String getProperty(String propertyName) throws InvalidPropertiesFormatException,
	IOException {
		return WatchfolderProperties.getInstance()
				.getProperty(propertyName);
	}

}
