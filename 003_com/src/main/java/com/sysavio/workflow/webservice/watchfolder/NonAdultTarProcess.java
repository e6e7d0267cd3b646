/*
 * Handles an item dropped into the watch folder. Once its copy completes, the class loads its ADI
 * metadata and classifies the first asset. It then hands the event, with the loaded parser, to the
 * VOD, row ad or home page process. An unrecognized type or any load error moves the file to the
 * failed folder and sends an asset arrival failure message. Update and delete events are only
 * logged.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.util.adi.Asset;

import org.apache.log4j.Logger;

public class NonAdultTarProcess extends TarProcess
{
	private static final Logger logger = Logger.getLogger(NonAdultTarProcess.class);
	private static final String AAF_MESSAGE_UID = "AAFMessageUID";
	private static final String CONTENT_TYPE_CLOSED = "closed";
	private static final String CONTENT_TYPE_OPEN = "open";
	private static final String CONTENT_TYPE_COMPLETE = "complete";
	private static final String CONTENT_TYPE_BACKGROUND = "background";
	
	public void fileCreated(FileInfo fileInfo) 
	{
		logger.info("File created event called for: "+ fileInfo.getAbsolutePath());
		try
		{
			// Property keys here carry no class prefix. A missing or non-numeric time ends in the
			// outer catch, which only logs.
			int threadSleepTime=Integer.parseInt(getProperty("ThreadSleepTime"));
			int maxCopyTime=Integer.parseInt(getProperty("MaxCopyWaitTime"));
			String failedFolder = getProperty("FailedFolder") + "\\";
			
			if(!ProcessUtil.newInstance().
					waitTillFileCopyComplete(fileInfo.getAbsolutePath(),threadSleepTime, maxCopyTime))
			{
				String errorMessage="File not found or Max wait time for completion of file copy exceeded for: "+fileInfo.getAbsolutePath();
				logger.error(errorMessage);
				sendAssetArrivalFailure(errorMessage, AAF_MESSAGE_UID);
				return;
			}
			
			String adiFileName = null;
			try
			{
				adiFileName = getADIFileName(fileInfo.getAbsolutePath());
				// The ADI path is the event path plus a backslash and the name from
				// getADIFileName, so the event path is treated as a directory.
				loadADI(fileInfo.getAbsolutePath() + "\\" + adiFileName);
				
				// Order matters: the VOD check runs first, so only non-VOD assets reach the
				// content type tests below.
				if(isVODAsset())
				{
					logger.info("The asset type is VOD");
					NonAdultVODProcess vodProcess = new NonAdultVODProcess(adiParser);
					vodProcess.fileCreated(fileInfo);
					return;
				}
				
				if(isRowAdAsset())
				{
					logger.info("The asset type is RowAd");
					RowAdProcess rowAdProcess = new RowAdProcess(adiParser);
					rowAdProcess.fileCreated(fileInfo);
					return;
				}
				
				if(isHomePageAsset())
				{
					logger.info("The asset type is HomePage");
					HomePageProcess homePageProcess = new HomePageProcess(adiParser);
					homePageProcess.fileCreated(fileInfo);
					return;
				}
				
				String errorMessage = "The asset type cannot be recognized: " + failedFolder + adiFileName;
				logger.error(errorMessage);
				moveFileToFalledFolder(fileInfo, failedFolder);
				sendAssetArrivalFailure(errorMessage, AAF_MESSAGE_UID);
				return;
			}
			catch (Exception e)
			{
				String errorMessage = "Unable to load metadata file from: " + failedFolder + fileInfo.getName();
				logger.error(errorMessage, e);
				moveFileToFalledFolder(fileInfo, failedFolder);
				sendAssetArrivalFailure(errorMessage + " | " + e.getMessage(), AAF_MESSAGE_UID);
				return;
			}
		}
		catch (Exception e)
		{
			logger.error("Exception while processing fileCreated event for: "+fileInfo.getAbsolutePath(), e);
		}
	}

	public void fileUpdated(FileInfo fileInfo) 
	{
		logger.info("File updated event called for: "+ fileInfo.getAbsolutePath());
	}

	public void fileDeleted(FileInfo fileInfo) 
	{
		logger.info("File deleted event called for: "+ fileInfo.getAbsolutePath());
	}
	
	private boolean isRowAdAsset()
	{
		// Only the first asset is examined. A first asset with content type open or closed marks a
		// row ad. An empty asset list throws IndexOutOfBoundsException, which is reported through
		// the load-failure path.
		Asset asset = (Asset)adiParser.extractAssets().get(0);
		if(asset.getContentType().equals(CONTENT_TYPE_CLOSED) || asset.getContentType().equals(CONTENT_TYPE_OPEN)) 
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isHomePageAsset()
	{
		// A first asset with content type complete or background, compared exactly, marks a home
		// page.
		Asset asset = (Asset)adiParser.extractAssets().get(0);
		if(asset.getContentType().equals(CONTENT_TYPE_COMPLETE) || asset.getContentType().equals(CONTENT_TYPE_BACKGROUND)) 
		{
			return true;
		}
		
		return false;
	}

}
