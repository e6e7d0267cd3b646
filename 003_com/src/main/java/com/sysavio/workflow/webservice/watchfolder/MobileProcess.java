/*
 * Handles a media file dropped into a watch folder. It waits for that file and a same-named .xml
 * metadata file to finish copying, parses the metadata, and copies both into a fresh timestamped
 * folder. It then sends an asset arrival success message built from the metadata and deletes the
 * originals. A failed step instead sends an asset arrival failure message, moving the files to the
 * failed folder where they exist. The parser field is shared state: fileCreated clears it, loadADI
 * fills it, and prepareAASMessage and sendAssetArrivalFailure read it.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.adi.ADI11Parser;
import com.sysavio.workflow.util.adi.Asset;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MobileProcess implements IProcess
{

	private static final Logger logger = Logger.getLogger(MobileProcess.class);
	private static final String SOURCE_URL = "SourceURL";
	/**
	 * Keys with the MobileProcess. prefix, and FailedFolder, are read from
	 * MobileProcessProperties. SourceURL comes from the watch folder properties.
	 */
	private static final String MOBILE_ORIGINAL_FOLDER = "MobileProcess.MobileOriginalFolder";
	private static final String AAS_MESSAGE_UID = "MobileProcess.AASMessageUID";
	private static final String AAF_MESSAGE_UID = "MobileProcess.AAFMessageUID";
	private static final String THREAD_SLEEP_TIME = "MobileProcess.ThreadSleepTime";
	private static final String MAX_COPY_WAIT_TIME ="MobileProcess.MaxCopyWaitTime";
	
	/**
	 * Picks the clip asset. getAsset compares it to the content type exactly, while
	 * getContentFileName compares it to the ams Asset_Class ignoring case.
	 */
	private static final String CONTENT_TYPE_CLIP = "movie";
	
	/**
	 * Matches Asset elements nested directly in another Asset. The node and attribute names below
	 * are matched ignoring case.
	 */
	private static final String ASSET_XPATH = "//Asset/Asset";
	private static final String METADATA_NODE = "metadata";
	private static final String CONTENT_NODE = "content";
	private static final String AMS_NODE = "ams";
	private static final String AMS_ASSET_CLASS_ATTRIBUTE = "Asset_Class";
	private static final String CONTENT_VALUE_ATTRIBUTE = "Value";
	private static final String UNKNOWN_VALUE = "Unknown";
		
	private static final String XML_EXTENSION = ".xml";
	private static final String FAILED_FOLDER = "FailedFolder";
	
	private static final String MAX_DROP_WAIT_TIME_FOR_XML = "MobileProcess.MaxDropWaitTimeForXML";
	
	/**
	 * Parser for the current event's metadata. It stays null until loadADI runs.
	 */
	ADI11Parser adiParser;
	
	public void fileCreated(FileInfo fileInfo) {
		logger.info("File created event called for: "+ fileInfo.getAbsolutePath());
		// Cleared so that a failure before the metadata loads reports Unknown IDs, not IDs left
		// from an earlier file.
		adiParser = null;
		
		try
		{
			//Reading MobileProcess properties 
			String adiFileName;
			
			// Times are in seconds, as metadataFileArrived multiplies by 1000 before sleeping. A
			// missing or non-numeric value makes parseInt throw into the outer catch, which sends
			// a failure message.
			int threadSleepTime = Integer.parseInt(getProcessProperty(THREAD_SLEEP_TIME));
			int maxCopyWaitTime= Integer.parseInt(getProcessProperty(MAX_COPY_WAIT_TIME));
			// A backslash is appended so that later concatenations form a Windows-style path
			// inside the folder.
			String failedFolder = getProcessProperty(FAILED_FOLDER) + "\\";
			
			//Waiting till the completion of Source file copy
			if(!ProcessUtil.newInstance().waitTillFileCopyComplete(fileInfo.getAbsolutePath(),threadSleepTime, maxCopyWaitTime))
			{
				String errorMessage="File not found or Max wait time for completion of file copy exceeded for: "+fileInfo.getAbsolutePath();
				logger.error(errorMessage);
				sendAssetArrivalFailure(errorMessage);
				return;
			}
			//Deriving metadata file name from source file name
			adiFileName = fileInfo.getName().substring(0, fileInfo.getName().lastIndexOf(".")) + (XML_EXTENSION);
			
			//Waiting till arrival of corresponding .xml file
			String absoluteAdiFileName = fileInfo.getAbsolutePath().substring(0,(fileInfo.getAbsolutePath().lastIndexOf(".")))+ (XML_EXTENSION);
			// The metadata name replaces the last extension: clip.mp4 gives clip.xml, and
			// C:\in\clip.mp4 gives C:\in\clip.xml. A name with no dot makes substring throw, which
			// lands in the outer catch.
			int maxDropWaitTime=Integer.parseInt(getProcessProperty(MAX_DROP_WAIT_TIME_FOR_XML));
			
			// The xml file must first appear within the drop wait and then stop changing within
			// the copy wait. Either timeout moves only the media file to the failed folder.
			boolean fileDropped = metadataFileArrived(absoluteAdiFileName, maxDropWaitTime, threadSleepTime);
			if (!fileDropped || !ProcessUtil.newInstance().waitTillFileCopyComplete(absoluteAdiFileName,threadSleepTime, maxCopyWaitTime))
			{
				String errorMessage="File not found or Max wait time for completion of file copy exceeded for: "+absoluteAdiFileName;
				try
				{
					ProcessUtil.newInstance().moveFile(fileInfo.getAbsolutePath(), failedFolder);
				}
				catch (Exception e)
				{
					logger.error("Exception while moving the file to the failed folder", e);
				}
				logger.error(errorMessage);
				sendAssetArrivalFailure(errorMessage);
				return;
			}
			
			//Loading metadata file
			try
			{
				// From here on, every failure moves both the xml and the media file to the failed
				// folder. The reported path names where they end up, not where they were.
				loadADI(absoluteAdiFileName);
				logger.debug("The corresponding metadata file loaded: "
						+ absoluteAdiFileName);
			}
			catch (Exception e)
			{
				String errorMessage = "Unable to load metadata file: " + failedFolder + adiFileName;
				logger.error(errorMessage, e);
				try
				{
					//Move the MOBILE & META to Failed folder
					ProcessUtil.newInstance().moveFile(absoluteAdiFileName, failedFolder);
					ProcessUtil.newInstance().moveFile(fileInfo.getAbsolutePath(), failedFolder);
				}
				catch (Exception ex)
				{
					logger.error("Exception while moving the Mobile and XML files to the failed folder", ex);
				}
				sendAssetArrivalFailure(errorMessage + " | " + e.getMessage());
				return;
			}
			
			//Copying the file(s) to Mobile Original folder and preparing AAS message
			WorkflowMessage message;
			// Each arrival gets its own folder: the media base name plus the current milliseconds,
			// for example clip_<millis>\. This keeps repeated drops of one name apart. The
			// configured folder is joined without a separator.
			String copyDirPath = getProcessProperty(MOBILE_ORIGINAL_FOLDER)+ fileInfo.getName().substring(0, fileInfo.getName().lastIndexOf("."))
					+ "_" + System.currentTimeMillis() + "\\";

			try
			{
				new File(copyDirPath).mkdir();
				// The files are copied, not moved, so the originals remain until the success
				// message has been sent.
				ProcessUtil.newInstance().copyFile(fileInfo.getAbsolutePath(), copyDirPath); 
				ProcessUtil.newInstance().copyFile(absoluteAdiFileName, copyDirPath);
			}
			catch (Exception ex)
			{
				String errorMessage = "Exception while copying file(s) to Mobile Original folder: "+ failedFolder + fileInfo.getName();
				logger.error(errorMessage, ex);
				try
				{
					//Move the MOBILE & META to Failed folder
					ProcessUtil.newInstance().moveFile(absoluteAdiFileName, failedFolder);
					ProcessUtil.newInstance().moveFile(fileInfo.getAbsolutePath(), failedFolder);
				}
				catch (Exception e)
				{
					logger.error("Exception while moving the Mobile and XML files to the failed folder", e);
				}
				sendAssetArrivalFailure(errorMessage + " | " + ex.getMessage());
				return;
			}

			try
			{
				// Paths in the message point into the copy folder, because the originals are
				// deleted after sending.
				message = prepareAASMessage(copyDirPath, adiFileName);
			}
			catch (Exception e)
			{
				String errorMessage = "Exception while while preparing AASMessage: " + failedFolder + fileInfo.getName();
				logger.error(errorMessage, e);
				try
				{
					//Move the MOBILE & META to Failed folder
					ProcessUtil.newInstance().moveFile(absoluteAdiFileName, failedFolder);
					ProcessUtil.newInstance().moveFile(fileInfo.getAbsolutePath(), failedFolder);
				}
				catch (Exception ex)
				{
					logger.error("Exception while moving the Mobile and XML files to the failed folder", ex);
				}
				sendAssetArrivalFailure(errorMessage + " | " + e.getMessage());
				return;
			}

			try
			{
				// If sending fails, the method returns with the source files still in the watch
				// folder and no failure message sent.
				Dispatcher.send(message);
			}
			catch (Exception e)
			{
				logger.error("Unable to send Asset Arrival Success message to Workflow", e);
				return;
			}

			//Deleting source file(s) after successful operations
			try
			{
				// File.delete reports failure by returning false rather than throwing, so this
				// catch only sees unchecked errors.
				new File(fileInfo.getAbsolutePath()).delete();
				new File(absoluteAdiFileName).delete();
			}
			catch (Exception e)
			{
				logger.error("Exception in deleting the files: "+fileInfo.getAbsolutePath()+" and "+ absoluteAdiFileName, e);
			}
		}
		catch (Exception e)
		{
			// Covers property reads, name derivation and other unexpected errors. No files are
			// moved on this path.
			logger.error("Exception while processing fileCreated event for: "+fileInfo.getAbsolutePath(), e);
			sendAssetArrivalFailure("Exception while processing fileCreated event for: "+fileInfo.getAbsolutePath() + " | " + e.getMessage());
		}
		
	}
	
	/**
	 * Polls for the file to exist, making threshold = maxDropWaitTime / threadSleepTime + 1
	 * checks. For example, 60 and 5 give 13 checks over about 60 seconds. An interrupt ends the
	 * wait with false.
	 */
	private boolean metadataFileArrived( String absoluteAdiFileName, int maxDropWaitTime, int threadSleepTime) 
	{
		int threshold=(maxDropWaitTime/threadSleepTime) +1,cnt=0;
		
		while( cnt++ < threshold)
		{
			if(new File(absoluteAdiFileName).exists())
			{
				return true;
			}
			logger.debug("File Not Arrived; Sleeping for "+threadSleepTime+" seconds");
			try 
			{
				Thread.sleep(threadSleepTime*1000);
			}
			catch (InterruptedException ie)
			{
				logger.debug("Interrupted exception caught while sleeping", ie);
				// Restores the interrupt flag so callers can still see the interrupt.
				Thread.currentThread().interrupt();
				return false;
			}
		}
		
		return false;		
	}

	@Override
	public void fileDeleted(FileInfo fileInfo) {
		logger.info("File deleted event called for: "+ fileInfo.getAbsolutePath());
		
	}

	@Override
	public void fileUpdated(FileInfo fileInfo) {
		logger.info("File updated event called for: "+ fileInfo.getAbsolutePath());
		
	}

	//Metadata file loading
	private void loadADI(String filePath) throws FileNotFoundException  
	{
		// A fresh parser replaces any earlier one. It is assigned before parsing, so the field is
		// set even if load throws.
		adiParser = ADI11Parser.newInstance();
		// A FileNotFoundException propagates to fileCreated's load catch. The stream is closed in
		// finally, and a close error is only logged.
		InputStream in = new FileInputStream(filePath);
		try
		{
			adiParser.load(in);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				logger.debug("Exception while closing metadata file: " + filePath, e);
			}
		}
	}

	private Asset getAsset(String contentType)
	{
		// Returns the first asset whose content type matches exactly, or null when none does.
		// getAssetID passes that null on as a null ID.
		for (Asset asset : adiParser.extractAssets()) 
		{
			if (asset.getContentType().equals(contentType)) 
			{
				return asset;
			}
		}
		return null;
	}
	

	private String getAssetID(String contentType)
	{
		Asset asset = getAsset(contentType);
		if (asset != null) 
		{
			return asset.getAssetId();
		}
		return null;
	}

	//Extracting source file name from metadata
	private String getContentFileName(String contentType) throws XPathExpressionException
	{
	    // Takes the first nested Asset whose metadata/ams Asset_Class matches and returns its
	    // content Value attribute as the clip's file name. A nested Asset without a metadata or
	    // ams child makes the lookup throw a NullPointerException. fileCreated reports that as a
	    // message preparation failure.
	    NodeList nodes = adiParser.getNodes(ASSET_XPATH);

	    for(int i=0;i<nodes.getLength();i++)
		{
			Node node = nodes.item(i);
			
			Node metadataNode = getChildNode(node,METADATA_NODE);
			Node amsNode = getChildNode(metadataNode, AMS_NODE);
			String assetClassValue = getAttributeValue(amsNode, AMS_ASSET_CLASS_ATTRIBUTE);
			
			if (assetClassValue != null && assetClassValue.equalsIgnoreCase(contentType)) 
			{
				Node contentNode = getChildNode(node, CONTENT_NODE);
				return getAttributeValue(contentNode, CONTENT_VALUE_ATTRIBUTE);
			}
		}
		return null;
	}

    private Node getChildNode(Node node, String childNodeName)
	{
		// Returns the first direct child whose name matches ignoring case, or null. Text nodes are
		// named #text, so the check skips them.
		NodeList childNodes = node.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) 
		{
			Node childNode = childNodes.item(j);
			if (childNode != null && childNode.getNodeName() != null && childNode.getNodeName().equalsIgnoreCase(childNodeName)) 
			{
				return childNode;
			}	
		}
		return null;
	}

    private String getAttributeValue(Node node, String attributeName)
	{
		// Returns the value of the first attribute whose name matches ignoring case, or null when
		// there is none.
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) 
		{
			Node attributeNode = attributes.item(i);
			if (attributeNode != null && attributeNode.getNodeName() != null && attributeNode.getNodeName().equalsIgnoreCase(attributeName)) 
			{
				return attributeNode.getNodeValue();
			}
		}
		return null;
	}
    
	private WorkflowMessage prepareAASMessage(String copyDirPath, String adiFileName) throws Exception
	{
		logger.debug("Preparing AAS message");
		
		String packageAssetID = adiParser.getPackageAssetID();
		String providerID = adiParser.getProviderID();
		String titleBrief = adiParser.getPackageDescription();
		String metadataFilePath = copyDirPath + adiFileName;
		// assetId and inputPath are null when no clip asset is found in the metadata.
		String assetID = getAssetID(CONTENT_TYPE_CLIP);
		String inputPath = getContentFileName(CONTENT_TYPE_CLIP);
		// The content name is joined to the copy folder: clip_<millis>\ plus movie.mp4 gives
		// clip_<millis>\movie.mp4 under the configured folder. A null name stays null.
		inputPath = (inputPath == null) ? null : (copyDirPath + inputPath);
		String contentDuration = adiParser.getRunTime();
		
		logger.debug("contentDuration="+contentDuration);
		
		// The message ID comes from the MobileProcess.AASMessageUID property and the source from
		// the watch folder SourceURL.
		WorkflowMessage message = new WorkflowMessage(
				new MessageUIDImpl(getProcessProperty(AAS_MESSAGE_UID)), 
				WorkflowMessage.MessageType.control);
		
		message.setSource(new HTTPDevice(getWatchfolderProperty(SOURCE_URL)));
		message.putValue("providerId", providerID);
		message.putValue("packageAssetId", packageAssetID);
		message.putValue("metadataFilePath", metadataFilePath);
		message.putValue("titleBrief", titleBrief);
		message.putValue("contentDuration", contentDuration);
		message.putValue("assetId", assetID);
		message.putValue("inputPath", inputPath);
		return message;
	}

	private void sendAssetArrivalFailure(String errorMessage)
	{
		logger.debug("Sending Asset Arrival Failure message to Workflow");

		String providerID = null;
		String packageAssetID = null;
		try
		{
			// When fileCreated fails before loadADI, adiParser is null and this call throws a
			// NullPointerException, which the catch below absorbs.
			providerID = adiParser.getProviderID();
			packageAssetID = adiParser.getPackageAssetID();
		}
		catch (Exception e)
		{
			//Missing IDs fall back to the unknown value below
			logger.debug("Exception while reading adi file");
		}
		
		providerID = (providerID == null) ? UNKNOWN_VALUE : providerID;
		packageAssetID = (packageAssetID == null) ? UNKNOWN_VALUE : packageAssetID;
		
		// Sending errors are logged and swallowed, so a failure report does not throw back into
		// fileCreated.
		try 
		{
			WorkflowMessage message = new WorkflowMessage(
					new MessageUIDImpl(getProcessProperty(AAF_MESSAGE_UID)), 
					WorkflowMessage.MessageType.control);
			message.setSource(new HTTPDevice(getWatchfolderProperty(SOURCE_URL)));
			message.putValue("providerId", providerID);
			message.putValue("packageAssetId", packageAssetID);
			message.putValue("error-message", errorMessage);
			Dispatcher.send(message);
		}
		catch (Exception e) 
		{
			logger.error("Exception while sending Asset Arrival Failure messsage to Workflow", e);
		}
		
	}
	 
	private String getWatchfolderProperty(String propertyName) throws InvalidPropertiesFormatException, IOException
	{
		// Both property helpers read singletons that load on first use. Load errors propagate as
		// the declared checked exceptions.
		return WatchfolderProperties.getInstance().getProperty(propertyName);
	}
	
	private String getProcessProperty(String propertyName) throws InvalidPropertiesFormatException, IOException
	{
		return MobileProcessProperties.getInstance().getProperty(propertyName);
	}
}
