package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.amsadi.AMSADIManager;
import com.sysavio.amsadi.AmsAdiException;
import com.sysavio.amsadi.ProvisionProfile;
import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.adi.ADI11Parser;

import java.io.File;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;

import org.apache.log4j.Logger;

/**
 * Abstract implementation for the VODProcess, which is inherited by watch
 * folders that have to ingest assets
 */
public abstract class VODProcess{

	private static final Logger logger = Logger.getLogger(VODProcess.class);
	private static final String SOURCE_URL = "SourceURL";
	private static final String UNKNOWN_VALUE = "Unknown";
	private static final String AAF_MESSAGE_UID = "AAFMessageUID";

	private static final String ADI_VERSION = "ADIVersion";
	private static final String ADI_VOD_SPEC_VERSION = "ADIVODSpecVersion";
	private static final String AMS_SERVER_IP = "AMSServerIP";
	private static final String AMS_PORT = "AMSPort";
	private static final String FTP_SERVER_IP = "FTPServerIP";
	private static final String FTP_USERNAME = "FTPUsername";
	private static final String FTP_PASSWORD = "FTPPassword";
	private static final String FTP_ROOT_DIR = "FTPRootDir";
	private static final String FTP_TEMP_DIR = "TempDir";

	private static final String FAILED_FOLDER = "FailedFolder";

	private ADI11Parser adiParser = null;

	/**
	 * Default Constructor 
	 */
	public VODProcess() {
	}

	/**
	 * Parameterized Constructor 
	 * @param adiParser instance of an ADI11 Parser 
	 */
	public VODProcess(ADI11Parser adiParser) {
		this.adiParser = adiParser;
	}

	/**
	 * Process that is executed for a fileCreated event
	 * @param fileInfo FileInfo for the tar file that was being copied into the watch folder
	 */
	public void fileCreated(FileInfo fileInfo) {
		String failedFolder = null;

		try {
			failedFolder = getProperty(FAILED_FOLDER) + "\\";
			
			// The package directory is relative to the FTP root. With temp dir "tmp", name "a.tar"
			// and time 123 it is "\tmp\a.tar_123", and root + that is where the tar is unpacked.
			String packageDir = "\\" + getVODProperty(FTP_TEMP_DIR) + "\\"
					+ fileInfo.getName() + "_" + System.currentTimeMillis();
			String explodedDirPath =  getVODProperty(FTP_ROOT_DIR) +  packageDir;

			try {
				logger.info("Untarring " + fileInfo.getAbsolutePath() + " to "+ explodedDirPath);
				// On an untar failure an AAF is sent and the tar is moved. The exploded directory
				// is not deleted on this path.
				TarUtil.getInstance().unpack(fileInfo.getAbsolutePath(),explodedDirPath);
			} catch (Exception ex) {
				String errorMessage = "Exception while untarring file: "+ failedFolder + fileInfo.getName();
				logger.error(errorMessage, ex);
				handleFailure(errorMessage + " | " + ex.getMessage(),fileInfo.getAbsolutePath());
				return;
			}

			logger.info("Starting package provisioning from: "
					+ explodedDirPath);

			ProvisionProfile provisionProfile = new ProvisionProfile();
			// VOD settings come from the subclass's getVODProperty, while the failed folder,
			// source URL and AAF UID come from the shared watch folder properties.
			provisionProfile
					.setAdiVersion(getVODProperty(ADI_VERSION));
			provisionProfile
					.setAdiVODSpecVersion(getVODProperty(ADI_VOD_SPEC_VERSION));
			provisionProfile
					.setAmsPort(getVODProperty(AMS_PORT));
			provisionProfile
					.setAmsServerIP(getVODProperty(AMS_SERVER_IP));
			provisionProfile
					.setFtpServerIP(getVODProperty(FTP_SERVER_IP));
			provisionProfile
					.setFtpUsername(getVODProperty(FTP_USERNAME));
			provisionProfile
					.setFtpPassword(getVODProperty(FTP_PASSWORD));
			// The AMS side gets the FTP-relative path, so it must match what was unpacked under
			// FTPRootDir.
			provisionProfile.setPackagedir(packageDir);

			AMSADIManager manager = new AMSADIManager(provisionProfile);

			try {
				manager.provisionPackage();
				logger.info("Completed package provisioning for "
						+ explodedDirPath);
			} catch (AmsAdiException e) {
				String errorMessage = "Exception occurred while provisioning package for "
						+ failedFolder
						+ fileInfo.getName()
						+ ": "
						+ e.getMessage();
				logger.error(errorMessage, e);
				// On a provisioning failure the tar is moved to the failed folder and the exploded
				// copy is removed.
				handleFailure(errorMessage, fileInfo.getAbsolutePath());
				deleteTempFolder(fileInfo, explodedDirPath);
				return;
			}

			try {
				// The tar is deleted only after successful provisioning, and then the exploded
				// directory is deleted. Failures in either step are only logged.
				ProcessUtil.newInstance().deleteFile(
						fileInfo.getAbsolutePath());
			} catch (Exception ex) {
				logger.error("Exception in deleting the tar file: "
						+ fileInfo.getAbsolutePath(), ex);
			}

			// delete temp exploded directory
			deleteTempFolder(fileInfo, explodedDirPath);

		} catch (Exception ex) {
			logger.error("Exception while processing fileCreated event for: "
					+ fileInfo.getAbsolutePath(), ex);
		}
	}

	/**
	 * Helper method for deleting the temporary folders created during the TarProcess
	 * @param fileInfo
	 * @param explodedDirPath
	 */
	private void deleteTempFolder(FileInfo fileInfo, String explodedDirPath) {
		try {
			File dir = new File(explodedDirPath);
			deleteFileOrDirectory(dir);
		} catch (Exception ex) {
			logger.error("Exception in deleting the tar file: "
					+ fileInfo.getAbsolutePath(), ex);
		}
	}

	/**
	 * Helper method for deleting the temporary folders created during the TarProcess
	 * @param dir
	 */
	private void deleteFileOrDirectory(File dir) {
		// Depth-first delete. Results of delete() are ignored, so anything that could not be
		// removed stays in place silently.
		if (dir.exists()) {
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				for (File f : files) {
					if (f.isFile()) {
						f.delete();
					} else {
						deleteFileOrDirectory(f);
						f.delete();
					}
				}
			}
			dir.delete();
		}
	}

	/**
	 * Helper method for handling failure scenarios, including sending AAF to Workflow
	 * @param errorMessage
	 * @param filePath
	 */
	private void handleFailure(String errorMessage, String filePath) {
		// send AAF
		logger.debug("Sending Asset Arrival Failure message to Workflow");
		// With the default constructor adiParser is null. The resulting exception is caught, and
		// both IDs fall back to Unknown.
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
		// A failed send still moves the tar, because the move below is independent.
		try {
			WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl(
					getProperty(AAF_MESSAGE_UID)),
					WorkflowMessage.MessageType.control);
			message.setSource(new HTTPDevice(getProperty(SOURCE_URL)));
			message.putValue("providerId", providerID);
			message.putValue("packageAssetId", packageAssetID);
			message.putValue("error-message", errorMessage);

			Dispatcher.send(message);
		} catch (Exception ex) {
			logger.error(
					"Exception while sending Asset Arrival Failure messsage to Workflow",
					ex);
		}
		// move file to failed folder
		try {
			String failedFolder = getProperty(FAILED_FOLDER) + "\\";
			ProcessUtil.newInstance().moveFile(filePath, failedFolder);
		} catch (Exception ex) {
			logger.error(
					"Exception while moving the tar file to the failed folder",
					ex);
		}
	}

	/**
	 * Implementation of the fileDeleted method that has not been used for this process
	 */
	public void fileDeleted(FileInfo fileInfo) {
		logger.info("File deleted event called for: "
				+ fileInfo.getAbsolutePath());
	}

	/**
	 * Implementation of the fileUpdated method that has not been used for this process
	 */
	public void fileUpdated(FileInfo fileInfo) {
		logger.info("File updated event called for: "
				+ fileInfo.getAbsolutePath());
	}

	/**
	 * Abstract method for getting VOD specific properties, to be implemented in the subclass
	 * @param propertyName
	 * @return String corresponding to the value
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	protected abstract String getVODProperty(String propertyName)
			throws InvalidPropertiesFormatException, IOException;

	/**
	 * Helper method that retrieves properties
	 * @param propertyName
	 * @return String corresponding to the value
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	private String getProperty(String propertyName)
			throws InvalidPropertiesFormatException, IOException {
		return WatchfolderProperties.getInstance().getProperty(propertyName);
	}
}
