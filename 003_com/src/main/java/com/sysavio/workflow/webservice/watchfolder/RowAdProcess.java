package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.util.adi.ADI11Parser;
import com.sysavio.workflow.util.adi.Asset;

import java.io.File;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.log4j.Logger;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main class that implements IProcess. It is invoked as soon as the watched
 * folder detects a file created event.
 */
public class RowAdProcess implements IProcess {
	/**
	 * Property keys looked up in WatchfolderProperties, not the values themselves. SOURCE_URL,
	 * AAF_MESSAGE_UID and FAILED_FOLDER use the same key strings as VODProcess and TarProcess.
	 */
	private static final Logger logger = Logger.getLogger(RowAdProcess.class);

	private static final String SOURCE_URL = "SourceURL";
	private static final String ADI_FILE_NAME = "ADIFileName";
	private static final String UNTAR_DIRPATH_PREFIX = "RowAdProcess.UntarDirPathPrefix";
	private static final String AAS_MESSAGE_UID = "RowAdProcess.AASMessageUID";
	private static final String AAF_MESSAGE_UID = "AAFMessageUID";

	private static final String CONTENT_TYPE_CLOSED = "closed";
	private static final String CONTENT_TYPE_OPEN = "open";
	private static final String ASSET_XPATH = "//Asset/Asset";
	private static final String METADATA_NODE = "metadata";
	private static final String CONTENT_NODE = "content";
	private static final String AMS_NODE = "ams";
	private static final String AMS_ASSET_CLASS_ATTRIBUTE = "Asset_Class";
	private static final String CONTENT_VALUE_ATTRIBUTE = "Value";

	private static final String UNKNOWN_VALUE = "Unknown";

	private static final String FAILED_FOLDER = "FailedFolder";

	/**
	 * Every ADI lookup below reads from this parser, so it must already hold the package's ADI
	 * before fileCreated runs.
	 */
	private ADI11Parser adiParser = null;

	/**
	 * Constructor
	 * 
	 * @param adiParser
	 */
	public RowAdProcess(ADI11Parser adiParser) {
		this.adiParser = adiParser;
	}

	/**
	 * implementation of the method invoked for file created event
	 */
	public void fileCreated(FileInfo fileInfo) {
		logger.debug("File created event called for: "
				+ fileInfo.getAbsolutePath());
		String failedFolder = null;

		try {
			// Properties are read first, so a property failure goes to the outer catch, which only
			// logs and leaves the tar where it is.
			failedFolder = getProperty(FAILED_FOLDER) + "\\";
			String adiFileName = getProperty(ADI_FILE_NAME);
			String explodedDirPath = getProperty(UNTAR_DIRPATH_PREFIX)
					+ fileInfo.getName() + "_" + System.currentTimeMillis()
					+ "\\";

			WorkflowMessage message = null;

			try {
				logger.debug("trying to untar...");
				// On an untar failure an AAF is sent and the tar is moved to the failed folder.
				// The partly exploded directory is left as it is.
				TarUtil.getInstance().unpack(fileInfo.getAbsolutePath(),
						explodedDirPath);
			} catch (Exception ex) {
				String errorMessage = "Exception while untarring file: "
						+ failedFolder + fileInfo.getName();
				logger.error(errorMessage, ex);
				handleFailure(errorMessage + " | " + ex.getMessage(),
						fileInfo.getAbsolutePath());
				return;
			}

			try {
				// Any failure here, including a content path outside the package, is reported
				// through handleFailure like an untar failure.
				message = prepareAASMessage(explodedDirPath, adiFileName);
			} catch (Exception ex) {
				String errorMessage = "Exception while preparing AASMessage: "
						+ failedFolder + fileInfo.getName();
				logger.error(errorMessage, ex);
				handleFailure(errorMessage + " | " + ex.getMessage(),
						fileInfo.getAbsolutePath());
				return;
			}

			try {
				// A send failure returns without an AAF and without deleting the tar, so the file
				// stays in the watch folder.
				Dispatcher.send(message);
			} catch (Exception ex) {
				logger.error("Unable to send Asset Arrival Success message to Workflow",
						ex);
				return;
			}

			try {
				// The tar is deleted only after the AAS was sent. A delete failure is only logged.
				ProcessUtil.newInstance().deleteFile(fileInfo.getAbsolutePath());
			} catch (Exception ex) {
				logger.error("Exception in deleting the tar file: "
						+ fileInfo.getAbsolutePath(), ex);
			}

		} catch (Exception ex) {
			logger.error("Exception while processing fileCreated event for: "
					+ fileInfo.getAbsolutePath(), ex);
		}
	}

	/**
	 * implementation of the method invoked for file deleted event
	 */
	public void fileDeleted(FileInfo fileInfo) {
		logger.info("File deleted event called for: "
				+ fileInfo.getAbsolutePath());
	}

	/**
	 * implementation of the method invoked for file updated event
	 */
	public void fileUpdated(FileInfo fileInfo) {
		logger.info("File updated event called for: "
				+ fileInfo.getAbsolutePath());
	}

	/**
	 * Helper method for getting the asset, given the content type
	 * 
	 * @param contentType
	 * @return
	 */
	private Asset getAsset(String contentType) {
		// Returns the first asset whose content type equals the argument exactly, case included,
		// or null if none does. The assets are extracted again on every call.
		for (Asset asset : adiParser.extractAssets()) {
			if (asset.getContentType().equals(contentType)) {
				return asset;
			}
		}
		return null;
	}

	/**
	 * Helper method for getting the assetID from the asset, given the contentType
	 * 
	 * @param contentType
	 * @return
	 */
	private String getAssetID(String contentType) {
		Asset asset = getAsset(contentType);
		if (asset != null) {
			return asset.getAssetId();
		}
		return null;
	}

	/**
	 * Helper method for getting the file name from the asset object, given the
	 * contentType
	 * 
	 * @param contentType
	 * @return
	 * @throws XPathExpressionException
	 */
	private String getContentFileName(String contentType)
			throws XPathExpressionException {
		// get all the assets
		NodeList nodes = adiParser.getNodes(ASSET_XPATH);

		// Assets match on the Asset_Class attribute of metadata/ams, ignoring case, while getAsset
		// compares getContentType exactly. Each asset node is expected to have metadata and ams
		// children.
		for (int i = 0; i < nodes.getLength(); i++) {
			// get one asset
			Node node = nodes.item(i);

			// get metadata
			Node metadataNode = getChildNode(node, METADATA_NODE);

			// get ams
			Node amsNode = getChildNode(metadataNode, AMS_NODE);

			// get asset class
			String assetClassValue = getAttributeValue(amsNode,
					AMS_ASSET_CLASS_ATTRIBUTE);

			// check if content type is what we need
			if (assetClassValue != null
					&& assetClassValue.equalsIgnoreCase(contentType)) {
				// get the content
				Node contentNode = getChildNode(node, CONTENT_NODE);
				// Only the first matching asset counts. The result is null when its content child
				// has no Value attribute.
				return getAttributeValue(contentNode, CONTENT_VALUE_ATTRIBUTE);
			}
		}

		return null;
	}

	/**
	 * Helper method for getting the child node
	 * 
	 * @param node
	 * @param childNodeName
	 * @return
	 */
	private Node getChildNode(Node node, String childNodeName) {
		// The node must not be null. Only direct children are searched, and the first name match,
		// ignoring case, is returned.
		NodeList childNodes = node.getChildNodes();
		for (int j = 0; j < childNodes.getLength(); j++) {
			Node childNode = childNodes.item(j);

			if (childNode != null && childNode.getNodeName() != null
					&& childNode.getNodeName().equalsIgnoreCase(childNodeName)) {
				return childNode;
			}
		}

		return null;
	}

	/**
	 * Helper method for getting the attribute value
	 * 
	 * @param node
	 * @param attributeName
	 * @return
	 */
	private String getAttributeValue(Node node, String attributeName) {
		// The node must be an element, since the DOM gives other node types no attribute map.
		// Names match ignoring case.
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attributeNode = attributes.item(i);
			if (attributeNode != null && attributeNode.getNodeName() != null
					&& attributeNode.getNodeName().equalsIgnoreCase(
							attributeName)) {
				return attributeNode.getNodeValue();
			}
		}
		return null;
	}

	/**
	 * Helper method for preparing the AAS message
	 * 
	 * @param explodedDirPath
	 * @param adiFileName
	 * @return
	 * @throws Exception
	 */
	private WorkflowMessage prepareAASMessage(String explodedDirPath,
			String adiFileName) throws Exception {
		logger.debug("Preparing AAS message");

		String packageAssetID = adiParser.getPackageAssetID();
		String providerID = adiParser.getProviderID();
		String titleBrief = adiParser.getPackageDescription();
		// explodedDirPath already ends with a backslash, so file names are appended without a
		// separator.
		String metadataFilePath = explodedDirPath + adiFileName;

		// retrieve closed image asset info and complete the input path
		String closedImageAssetID = getAssetID(CONTENT_TYPE_CLOSED);
		String closedImageInputPath = getContentFileName(CONTENT_TYPE_CLOSED);
		// A missing closed or open asset leaves its ID and path null, and both are still put into
		// the message.
		closedImageInputPath = closedImageInputPath == null ? null
				: resolveContentPath(explodedDirPath, closedImageInputPath);

		// retrieve open image asset info and complete the input path
		String openImageAssetID = getAssetID(CONTENT_TYPE_OPEN);
		String openImageInputPath = getContentFileName(CONTENT_TYPE_OPEN);
		openImageInputPath = openImageInputPath == null ? null
				: resolveContentPath(explodedDirPath, openImageInputPath);

		// construct the AAS message type
		WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl(
				getProperty(AAS_MESSAGE_UID)), WorkflowMessage.MessageType.control);

		// set the source
		message.setSource(new HTTPDevice(getProperty(SOURCE_URL)));

		// set all the other parameters
		message.putValue("providerId", providerID);
		message.putValue("packageAssetId", packageAssetID);
		message.putValue("metadataFilePath", metadataFilePath);
		message.putValue("titleBrief", titleBrief);
		message.putValue("closedImageAssetId",
				closedImageAssetID);
		message.putValue("closedImageInputPath",
				closedImageInputPath);
		message.putValue("openImageAssetId", openImageAssetID);
		message.putValue("openImageInputPath", openImageInputPath);

		// set the workflow command
		message.setCommand(new WPCLCommand("Create"));

		return message;
	}

	/**
	 * Helper method for completing a content file path inside the exploded
	 * package directory
	 * 
	 * @param explodedDirPath
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	private String resolveContentPath(String explodedDirPath, String fileName)
			throws IOException {
		// The base gets a trailing separator so that a sibling with a longer name cannot pass the
		// prefix test. Without it, "C:\x\pkg_1" would also prefix "C:\x\pkg_10\a.jpg".
		String basePath = new File(explodedDirPath).getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// Canonicalising resolves ".." segments, so a name such as "..\a.jpg" ends up outside the
		// base and is rejected.
		String targetPath = new File(explodedDirPath + fileName).getCanonicalPath();
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Content file is outside the package directory: "
					+ fileName);
		}
		// Returns the joined path as written, not the canonical one, e.g. "C:\x\pkg_1\" +
		// "img\a.jpg".
		return explodedDirPath + fileName;
	}

	/**
	 * Helper method for handling the case when asset extraction fails
	 * 
	 * @param errorMessage
	 * @param filePath
	 */
	private void handleFailure(String errorMessage, String filePath) {
		// send AAF
		logger.debug("Sending Asset Arrival Failure message to Workflow");
		// The parser may not hold a readable ADI when untarring failed. Any exception leaves the
		// IDs null, and they fall back to Unknown.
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
		// Sending and moving are independent steps, so a failed send still moves the tar.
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
			logger.error("Exception while sending Asset Arrival Failure messsage to Workflow",
					ex);
		}
		// move file to failed folder
		try {
			// Read again here because the caller's failedFolder is not passed in.
			String failedFolder = getProperty(FAILED_FOLDER) + "\\";
			ProcessUtil.newInstance().moveFile(filePath, failedFolder);
		} catch (Exception ex) {
			logger.error(
					"Exception while moving the tar file to the failed folder",
					ex);
		}
	}

	/**
	 * Helper method for getting the property
	 * 
	 * @param propertyName
	 * @return
	 * @throws InvalidPropertiesFormatException
	 * @throws IOException
	 */
	private String getProperty(String propertyName) throws InvalidPropertiesFormatException, IOException {
		// Reads the shared WatchfolderProperties singleton on every call.
		return WatchfolderProperties.getInstance().getProperty(propertyName);
	}
}
