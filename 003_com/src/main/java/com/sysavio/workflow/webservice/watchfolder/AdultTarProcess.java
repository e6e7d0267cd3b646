/*
 * Handles a new arrival in the adult watch folder by waiting for the copy to finish, loading its
 * ADI metadata and passing VOD assets to AdultVODProcess with the parsed metadata. Unrecognised
 * asset types and metadata errors move the arrival to the failed folder and send a failure tagged
 * with ADULT_AAF_MESSAGE_UID. A copy timeout sends the failure without moving anything.
 */
package com.sysavio.workflow.webservice.watchfolder;

import org.apache.log4j.Logger;

public class AdultTarProcess extends TarProcess {
	
	private static final Logger logger = Logger.getLogger(AdultTarProcess.class);	
	private static final String ADULT_AAF_MESSAGE_UID = "AdultAAFMessageUID";	
	
	
	
	@Override
	public void fileCreated(FileInfo fileInfo) {
		logger.info("File created event called for: " + fileInfo.getAbsolutePath());
					
		try {
			int threadSleepTime = Integer.parseInt(getProperty("ThreadSleepTime"));
			int maxCopyTime = Integer.parseInt(getProperty("MaxCopyWaitTime"));
				
			String errorMessage;
				String failedFolder = getProperty("FailedFolder") + "\\";
				
				if (ProcessUtil.newInstance().waitTillFileCopyComplete( fileInfo.getAbsolutePath(), threadSleepTime, maxCopyTime))
				{
					//check metadata file				
					
					String adiFileName = null;
					try	{
						adiFileName = getADIFileName(fileInfo.getAbsolutePath());
						// The arrival path is treated as a folder, and the metadata file is looked
						// up and loaded inside it, joined with a backslash.
						loadADI(fileInfo.getAbsolutePath() + "\\" + adiFileName);
						if(isVODAsset())
						{
							logger.info("The asset type is VOD");
							// The VOD handler gets the inherited adiParser and runs the same
							// create event itself.
							AdultVODProcess vodProcess = new AdultVODProcess(adiParser);
							vodProcess.fileCreated(fileInfo);
							
						}
						else
						{
							errorMessage = "The asset type cannot be recognized: " + failedFolder + adiFileName;
							logger.error(errorMessage);	
							moveFileToFalledFolder(fileInfo, failedFolder);							
							sendAssetArrivalFailure(errorMessage, ADULT_AAF_MESSAGE_UID);
							return;
						}
					}						
					catch (Exception e)	{
						// Any exception thrown in the block above, including from the VOD step,
						// moves the arrival and appends the exception text to the failure message.
						errorMessage = "Unable to load metadata file from: " + failedFolder + fileInfo.getName();
						logger.error(errorMessage, e);					
						moveFileToFalledFolder(fileInfo, failedFolder);											
						sendAssetArrivalFailure(errorMessage + " | " + e.getMessage(), ADULT_AAF_MESSAGE_UID);
						return;
					}					
				}				
				else
				{
					errorMessage= "File not found or Max wait time for completion of file copy exceeded for: " + fileInfo.getAbsolutePath();
					logger.error(errorMessage);					
					sendAssetArrivalFailure(errorMessage, ADULT_AAF_MESSAGE_UID);
					return;
					
				}
			
			}
			catch (Exception e) {
				logger.error("Exception while processing fileCreated event for: " + fileInfo.getAbsolutePath(), e);			
			}
			
			
	}

	
	@Override
	public void fileUpdated(FileInfo fileInfo) {		
		logger.info("File updated event called for: " + fileInfo.getAbsolutePath());
		
	}
	
	
	@Override
	public void fileDeleted(FileInfo fileInfo) {
		logger.info("File deleted event called for: " + fileInfo.getAbsolutePath());		
		
	}

}
