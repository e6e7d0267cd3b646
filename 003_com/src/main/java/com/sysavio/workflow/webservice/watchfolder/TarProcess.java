package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.adi.ADI11Parser;
import com.sysavio.workflow.util.adi.Asset;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;

import org.apache.log4j.Logger;

/**
 * This is the abstract implementation of IProcess. These methods implement some
 * common functionality for other processes that are implemented for TAR files.
 */
public abstract class TarProcess implements IProcess {
	private static final Logger logger = Logger.getLogger(TarProcess.class);

	protected static final String SOURCE_URL = "SourceURL";
	protected static final String THREAD_SLEEP_TIME = "ThreadSleepTime";
	protected static final String MAX_COPY_WAIT_TIME = "MaxCopyWaitTime";
	protected static final String FAILED_FOLDER = "FailedFolder";
	protected static final String ADI_FILE_NAME = "ADIFileName";
	protected static final String UNKNOWN_VALUE = "Unknown";

	protected static final String CONTENT_TYPE_MOVIE = "movie";
	protected static final String CONTENT_TYPE_PREVIEW = "preview";
	protected static final String CONTENT_TYPE_POSTER = "poster";

	protected ADI11Parser adiParser = null;

	/**
	 * Helper method for getting the property
	 * 
	 * @param propertyName
	 * @return
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	protected String getProperty(String propertyName)
			throws InvalidPropertiesFormatException, IOException {
		return WatchfolderProperties.getInstance().getProperty(propertyName);
	}

	/**
	 * This method retrieves the ADI file name
	 * 
	 * @param filePath
	 * @return
	 * @throws Exception
	 */
	protected String getADIFileName(String filePath) throws Exception {

		// The configured name is matched ignoring case, but the member's own spelling is returned.
		String adiFileNameFromProps = getProperty(ADI_FILE_NAME);

		// Lists only the top-level members of the archive. TarUtil unmounts the archive after
		// listing.
		String[] files = TarUtil.getInstance().list(filePath);

		if (files != null) {
			for (String fileName : files) {
				if (fileName != null
						&& fileName.equalsIgnoreCase(adiFileNameFromProps)) {
					return fileName;
				}
			}
		}

		// Thrown both when no member matches and when the listing is null.
		throw new Exception("ADI File could not be found in " + filePath);
	}

	/**
	 * loads the ADI parser with the ADI content
	 * 
	 * @param filePath
	 * @throws FileNotFoundException
	 */
	protected void loadADI(String filePath) throws FileNotFoundException {
		// Each call replaces adiParser with a new parser.
		InputStream in = null;
		try {
			adiParser = ADI11Parser.newInstance();
			in = TarUtil.getInstance().getInputStream(filePath);
			adiParser.load(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
					logger.debug("Exception while closing the ADI input stream", ex);
				}
			}
			// The unmount runs in finally, so the archive is released even when loading fails.
			TarUtil.getInstance().unmount(filePath);
		}
	}

	/**
	 * returns true if ADI is of VOD type
	 * 
	 * @return
	 */
	protected boolean isVODAsset() {
		// Only the first asset is checked, so the parser must be loaded with at least one asset.
		// Content types are compared case-sensitively.
		Asset asset = adiParser.extractAssets().get(0);
		if (asset.getContentType().equals(CONTENT_TYPE_MOVIE)
				|| asset.getContentType().equals(CONTENT_TYPE_POSTER)
				|| asset.getContentType().equals(CONTENT_TYPE_PREVIEW)) {
			return true;
		} else
			return false;
	}

	/**
	 * sends AAF message of the corresponding asset to Workflow
	 * 
	 * @param errorMessage
	 * @param constantAAF
	 */
	protected void sendAssetArrivalFailure(String errorMessage,
			String constantAAF) {
		// Both IDs default to Unknown when the parser cannot supply them.
		logger.debug("Sending Asset Arrival Failure message to Workflow");
		String providerID = null, packageAssetID = null;
		try {
			providerID = adiParser.getProviderID();
			packageAssetID = adiParser.getPackageAssetID();
		} catch (Exception ex) {
			logger.debug("Exception while reading adi file");
		}

		providerID = (providerID == null) ? UNKNOWN_VALUE : providerID;
		packageAssetID = (packageAssetID == null) ? UNKNOWN_VALUE
				: packageAssetID;
		try {
			// constantAAF is a property key. The message UID is the value configured for it.
			WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl(
					getProperty(constantAAF)),
					WorkflowMessage.MessageType.control);
			message.setSource(new HTTPDevice(getProperty(SOURCE_URL)));
			message.putValue("providerId", providerID);
			message.putValue("packageAssetId", packageAssetID);
			message.putValue("error-message", errorMessage);
			message.setCommand(new WPCLCommand("create"));
			Dispatcher.send(message);
		} catch (Exception ex) {
			logger.error(
					"Exception while sending Asset Arrival Failure messsage to Workflow",
					ex);
		}
	}

	/**
	 * moves the TAR file to the failed folder
	 * 
	 * @param fileInfo
	 * @param failedFolder
	 */
	protected void moveFileToFalledFolder(FileInfo fileInfo, String failedFolder) {
		// Failures are only logged, and the caller is not told.
		try {
			ProcessUtil.newInstance().moveFile(fileInfo.getAbsolutePath(),
					failedFolder);
		} catch (Exception ex) {
			logger.error(
					"Exception while moving the TAR file to the failed folder",
					ex);
		}
	}

}
