/*
 * Base for watch-folder handlers that reject every non-tar file. A created file whose name ends in
 * .tar is ignored, and any other file is waited on until its copy finishes, then reported through
 * the subclass's sendAssetArrivalFailure and moved to the failed folder. If the copy does not
 * finish in time, the failure is reported but the file stays put. Settings come from
 * WatchfolderProperties, and delete and update events are only logged.
 */
package com.sysavio.workflow.webservice.watchfolder;

import java.io.IOException;
import java.util.InvalidPropertiesFormatException;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public abstract class AbstractNonTarFilesMonitoringProcess implements IProcess{
	private static final Logger logger = Logger.getLogger(AbstractNonTarFilesMonitoringProcess.class);
	protected static final String SOURCE_URL = "SourceURL";
	protected static final String UNKNOWN_VALUE = "Unknown";
	protected static final String FAILED_FOLDER = "FailedFolder";
	protected static final String THREAD_SLEEP_TIME = "ThreadSleepTime";
	protected static final String MAX_COPY_WAIT_TIME = "MaxCopyWaitTime";
	
	/**
	 * Sends the failure before moving the file, so the message goes out even if the move then
	 * fails. A move error is only logged.
	 */
	protected void handleFailure(String errorMessage, String filePath)
	{
		
		sendAssetArrivalFailure(errorMessage);			
		
		try {
			String failedFolder = getProperty(FAILED_FOLDER) + "\\";
			ProcessUtil.newInstance().moveFile(filePath, failedFolder);
		}
		catch (Exception e) {
			logger.error("Exception while moving the non-tar file to the failed folder", e);
			
		}
	}
	
	protected abstract void sendAssetArrivalFailure(String errorMessage);
	

	@Override
	public void fileCreated(FileInfo fileInfo) {
		
		logger.info("File created event called for: " + fileInfo.getAbsolutePath());		
						
		try {
			if(isTarFile(fileInfo.getName()))
			{
				logger.debug(fileInfo.getAbsolutePath() + " is a tar file");
				return;
			}		
			
			// A missing or non-numeric value makes parseInt throw, and the catch below only logs
			// it, so no failure message is sent.
			int threadSleepTime = Integer.parseInt(getProperty(THREAD_SLEEP_TIME));
			int maxCopyTime = Integer.parseInt(getProperty(MAX_COPY_WAIT_TIME));
			String errorMessage;
			String failedFolder = getProperty(FAILED_FOLDER) + "\\";
			if (ProcessUtil.newInstance().waitTillFileCopyComplete( fileInfo.getAbsolutePath(), threadSleepTime, maxCopyTime))
			{
								
				logger.info(failedFolder + fileInfo.getName() + " is not a tar file.");
				// The message names the file's location in the failed folder, where handleFailure
				// is about to move it.
				errorMessage = failedFolder + fileInfo.getName() + " is not a tar file.";
				handleFailure(errorMessage, fileInfo.getAbsolutePath());
				return;
			}
			else
			{
				errorMessage= "File not found or Max wait time for completion of file copy exceeded for: " + fileInfo.getAbsolutePath();
				logger.error(errorMessage);				
				sendAssetArrivalFailure(errorMessage);
				return;
			}
			
		}
		catch (Exception e) {
			logger.error("Exception while processing fileCreated event for: " + fileInfo.getAbsolutePath(), e);			
		}			
	
	}

	
	@Override
	public void fileDeleted(FileInfo fileInfo) {
		logger.info("File deleted event called for: " + fileInfo.getAbsolutePath());
		
		
	}

	
	@Override
	public void fileUpdated(FileInfo fileInfo) {
		logger.info("File updated event called for: " + fileInfo.getAbsolutePath());
		
	}
	
	
	/**
	 * Case-insensitive match on any name ending in ".tar". "a.TAR" matches, but "avatar" does not,
	 * since the dot is required.
	 */
	private boolean isTarFile(String fileName)
	{
		return Pattern.matches(".*\\.tar", fileName.toLowerCase());		
	}
	
	/**
	 * Protected so subclasses read their own keys from the same properties source.
	 */
	protected String getProperty(String propertyName) throws InvalidPropertiesFormatException,
	IOException {
		return WatchfolderProperties.getInstance()
				.getProperty(propertyName);
	}

}
