package com.sysavio.workflow.webservice.filesubsystem.messagehandler;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;
import com.sysavio.workflow.webservice.common.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class acts as the message handler for validating a package against its manifest file.
 * It will validate:
 * 1. if the package complies with the manifest file.
 * 2. if Manifest Criteria such as Codec is valid.<br><br>
 */
public class ValidateManifestMessageHandler extends FileManagementMessageHandler {
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(ValidateManifestMessageHandler.class));

	/**
	 * Message parameter names. The two codec keys must hold List values and are checked by
	 * getListOfStringValueTrimmed, not by validateRequired.
	 */
	static final String FILE_PATH = "manifestFilePath";
	static final String CODEC_CBR = "codecOfCBRFile";
	static final String CODEC_MBR = "codecOfMBRFile";
	static final String CBR_FILE_PATTERN = "patternOfCBRFile";
	static final String MBR_FILE_PATTERN = "patternOfMBRFile";
	static final String VALIDATION_RESULT = "result";
	static final String VALIDATION_MESSAGE = "validationMessage";
	/**
	 * Also reported when readTar returns null or no entries.
	 */
	static final String ERROR_PARSING_TAR_FILE = "Error parsing tar file.";
	/**
	 * Matched with String.matches, so the whole name must fit. "pkg/Manifest.XML" matches, and
	 * "manifest.xml.bak" does not. The same pattern is passed to readTar.
	 */
	private static final String MANIFEST_FILE_PATTERN = ".*\\.[Xx][Mm][Ll]";

	/**
	 * Set on every performOperation call and read by isCbrFile and isMbrFile. Those methods must
	 * not run before the patterns are read from the message.
	 */
	private String patternValueOfCbrFile;
	private String patternValueOfMbrFile;

	private DocumentBuilder builder;

	/**
	 * Disables external entities, external DTD loading, XInclude and entity expansion, so a
	 * manifest is parsed from its own text only. setFeature throws ParserConfigurationException if
	 * the parser lacks a feature, and then the handler cannot be built.
	 */
	public ValidateManifestMessageHandler() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the manifest
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		builder = factory.newDocumentBuilder();
	}

	/**
	 * This is the core operation logic for validating  criteria in the manifest file.
	 *
	 * @param message  - the <code>WorkflowMessage</code> received by the system
	 * @param response - the <code>WorkflowMessage</code> response that is being returned by the system.  The parameters
	 *                 available on this <code>WorkflowMessage</code> depend on the context of the operation.
	 * @throws Exception
	 */
	@Override
	protected void performOperation(WorkflowMessage message, WorkflowMessage response) throws Exception {
		Util.validateRequired(message, new String[]{FILE_PATH, CBR_FILE_PATTERN, MBR_FILE_PATTERN});

		List<String> cbrFileCodec = getListOfStringValueTrimmed(message, CODEC_CBR);
		List<String> mbrFileCodec = getListOfStringValueTrimmed(message, CODEC_MBR);
		patternValueOfCbrFile = Util.getStringValueTrimmed(message, CBR_FILE_PATTERN);
		patternValueOfMbrFile = Util.getStringValueTrimmed(message, MBR_FILE_PATTERN);

		String tarFileUrl = Util.getStringValueTrimmed(message, FILE_PATH);

		logger.debug(String.format("Package file path %s", tarFileUrl));
		logger.debug(String.format("Pattern Value Of CBR File: %s", patternValueOfCbrFile));
		logger.debug(String.format("Pattern Value Of MBR File: %s", patternValueOfMbrFile));
		logger.debug(String.format("%s: %s", CODEC_CBR, cbrFileCodec));
		logger.debug(String.format("%s: %s", CODEC_MBR, mbrFileCodec));

		// The steps run in order, and the first failure ends validation, so a file mismatch hides
		// any codec errors. Only InvalidException becomes result=false with its text as
		// validationMessage. IOException, SAXException and the rest propagate.
		try {
			// Resolve files and content from tar file
			TarArchiveFiles filesInTar = resolveTar(tarFileUrl);

			// Parse xml manifest file and get "filename" and which "codec" it is
			Map<String, String> fileNameCodecMap = getFilenameCodecFromManifest(filesInTar.getManifestFileContent());

			// Checks the consistency between manifest xml file and files in tar file
			checkFileMatchBetweenManifestAndTar(filesInTar, fileNameCodecMap);

			// Check Codec in manifest file criteria
			validCodecInManifest(cbrFileCodec, mbrFileCodec, fileNameCodecMap);

			response.putValue(VALIDATION_RESULT, true);
			response.putValue(VALIDATION_MESSAGE, "");
		} catch (InvalidException e) {
			logger.warn(String.format("manifest validation message %s", e.getMessage()));
			response.putValue(VALIDATION_RESULT, false);
			response.putValue(VALIDATION_MESSAGE, e.getMessage());
		}
	}

	/**
	 * readTar() method will store files into a map which key is filename, value is content.
	 * if tarFileMap is empty or null, I will throw an exception.
	 * If the tar file contains exactly one manifest file, return a TarArchiveFiles object
	 * sorting the other files into cbr, mbr and unknown files, otherwise throw exception.
	 */
	private TarArchiveFiles resolveTar(String tarFileUrl) throws IOException, InvalidException {
		Map<String, String> tarFileMap;

		try {
			tarFileMap = getService().readTar(tarFileUrl, MANIFEST_FILE_PATTERN);
		} catch (FileNotFoundException e) {
			logger.error(e);
			throw new InvalidException(e.getMessage());
		} catch (IOException e) {
			// Only this exact message, ignoring case, counts as a bad archive. Other I/O errors
			// propagate.
			if ("Error detected parsing the header".equalsIgnoreCase(e.getMessage())) {
				logger.error(e);
				throw new InvalidException(ERROR_PARSING_TAR_FILE);
			} else {
				throw e;
			}
		}
		if (tarFileMap == null || tarFileMap.isEmpty()) {
			throw new InvalidException(ERROR_PARSING_TAR_FILE);
		}

		// Every entry is classified: manifest by name first, then CBR before MBR, so a name
		// matching both patterns counts only as CBR. Each later CBR match replaces the earlier
		// one, so one CBR name survives.
		int xmlFileCount = 0;
		TarArchiveFiles fileObjects = new TarArchiveFiles();
		for (Map.Entry<String, String> entry : tarFileMap.entrySet()) {
			if (entry.getKey().matches(MANIFEST_FILE_PATTERN)) {
				xmlFileCount++;
				fileObjects.addXmlFile(entry.getKey(), entry.getValue());
			} else {
				if (isCbrFile(entry.getKey())) {
					fileObjects.setCbrFileName(entry.getKey());
				} else if (isMbrFile(entry.getKey())) {
					fileObjects.addMbrFileName(entry.getKey());
				} else {
					fileObjects.addUnknownFile(entry.getKey());
				}
			}
		}

		// Counted after the loop. With exactly one match, addXmlFile holds that manifest's name
		// and content.
		if (xmlFileCount == 0) {
			throw new InvalidException(String.format("Manifest file is missing in the package %s.", new File(tarFileUrl).getName()));
		}

		if (xmlFileCount > 1) {
			throw new InvalidException(String.format("Multiple Manifest files are exist in the package %s.", new File(tarFileUrl).getName()));
		}

		return fileObjects;
	}

	/**
	 * Only manifest locations matching a pattern are checked, and one matching both patterns is
	 * checked against both lists. Codec comparison is exact and case-sensitive, so "h264" fails
	 * against ["H264"]. A missing Codec element yields "" and fails unless the list holds "".
	 */
	private void validCodecInManifest(List<String> cbrFileCodec, List<String> mbrFileCodec, Map<String, String> fileNameCodecMap) throws InvalidException {
		StringBuilder errorMsg = new StringBuilder();

		List<String> cbrFiles = new ArrayList<>();
		List<String> mbrFiles = new ArrayList<>();
		for (Map.Entry<String, String> entry : fileNameCodecMap.entrySet()) {
			if (isCbrFile(entry.getKey())) {
				if (!cbrFileCodec.contains(entry.getValue())) {
					cbrFiles.add(entry.getKey());
				}
			}
			if (isMbrFile(entry.getKey())) {
				if (!mbrFileCodec.contains(entry.getValue())) {
					mbrFiles.add(entry.getKey());
				}
			}
		}

		if (!cbrFiles.isEmpty()) {
			errorMsg.append(String.format("Codec of the following files %s should be %s. ", cbrFiles, String.join("/", cbrFileCodec)));
		}

		if (!mbrFiles.isEmpty()) {
			errorMsg.append(String.format("Codec of the following files %s should be %s. ", mbrFiles, String.join("/", mbrFileCodec)));
		}

		if (errorMsg.toString().isEmpty()) {
			logger.debug("Codec validation passed!");
		} else {
			throw new InvalidException(errorMsg.toString());
		}
	}

	/**
	 * Collects three problems into one message: unknown files, tar files missing from the
	 * manifest, and manifest locations missing from the tar. Name comparisons here ignore case,
	 * unlike the pattern and codec checks.
	 */
	private void checkFileMatchBetweenManifestAndTar(TarArchiveFiles tarArchiveFiles, Map<String, String> fileNameCodecMap) throws InvalidException {
		String manifestFileName = tarArchiveFiles.getManifestFileName();
		StringBuilder errorMsg = new StringBuilder();

		List<String> allMrbAndCbrFiles = new ArrayList<>(tarArchiveFiles.getMbrFileNameList());
		if (!tarArchiveFiles.getCbrFileName().isEmpty()) {
			allMrbAndCbrFiles.add(tarArchiveFiles.getCbrFileName());
		}

		if (!tarArchiveFiles.getUnknownFileList().isEmpty()) {
			errorMsg.append(String.format("The following files %s contained in the package are neither MBR nor CBR file. ", tarArchiveFiles.getUnknownFileList()));
		}

		List<String> notDefinedFiles = new ArrayList<>();
		for (String fileName : allMrbAndCbrFiles) {
			if (doNotContains(fileName, fileNameCodecMap.keySet())) {
				notDefinedFiles.add(fileName);
			}
		}
		if (!notDefinedFiles.isEmpty()) {
			errorMsg.append(String.format("The following files %s are not defined in %s. ", notDefinedFiles, manifestFileName));
		}


		List<String> notExistFiles = new ArrayList<>();
		for (String key : fileNameCodecMap.keySet()) {
			if (doNotContains(key, allMrbAndCbrFiles)) {
				notExistFiles.add(key);
			}
		}
		if (!notExistFiles.isEmpty()) {
			errorMsg.append(String.format("The following files %s defined in %s do not exist in the system. ", notExistFiles, manifestFileName));
		}

		logger.debug(String.format("File check result: %s", errorMsg));

		if (!errorMsg.toString().isEmpty()) {
			throw new InvalidException(errorMsg.toString());
		}
	}

	/**
	 * True for a null or empty collection. Otherwise it compares names case-insensitively.
	 */
	private boolean doNotContains(String fileName, Collection<String> nameSet) {
		if (nameSet == null || nameSet.isEmpty()) {
			return true;
		}

		for (String name : nameSet) {
			if (name.equalsIgnoreCase(fileName)) {
				return false;
			}
		}

		return true;
	}

	private boolean isCbrFile(String fileName) {
		return fileName.matches(patternValueOfCbrFile);
	}

	private boolean isMbrFile(String fileName) {
		return fileName.matches(patternValueOfMbrFile);
	}

	/**
	 * Entries with an empty Location are dropped, and a repeated Location keeps the last codec.
	 * Locations are compared with tar entry names as written, so both must use the same path form.
	 */
	private Map<String, String> getFilenameCodecFromManifest(String xmlFileContent) throws IOException, SAXException, XPathExpressionException {
		Map<String, String> filecodec = new HashMap<>();

		String digitalAssetXpath = "/D3Manifest/DigitalAsset";
		String codecXpath = "DigitalAssetMetadata/Video/Encoding/Codec";
		String fileLocationXpath = "FileInfo/Location";

		Document doc = builder.parse(new InputSource(new StringReader(xmlFileContent)));

		XPath xPath = XPathFactory.newInstance().newXPath();

		NodeList nodeList = (NodeList) xPath.compile(digitalAssetXpath).evaluate(doc, XPathConstants.NODESET);

		for (int i = 0; i < nodeList.getLength(); i++) {
			String codec = (String) xPath.compile(codecXpath).evaluate(nodeList.item(i), XPathConstants.STRING);
			String mediaLocation = (String) xPath.compile(fileLocationXpath).evaluate(nodeList.item(i), XPathConstants.STRING);

			if (!mediaLocation.isEmpty()) {
				logger.info(String.format("%s : %s", mediaLocation, codec));
				filecodec.put(mediaLocation, codec);
			}
		}

		return filecodec;
	}

	/**
	 * This is a wrapper method to facilitate the retrieval of <code>List</code> type message parameters, with
	 * uniform handling of <code>null</code> values, part of data type conversion.
	 *
	 * @param message   - the <code>WorkflowMessage</code> received by the system.
	 * @param paramName - the name of the parameter
	 * @return the <code>List</code> type value based on the specified parameter name.
	 * @throws FileManagementException - if the specified parameter cannot be found
	 */
	private static List<String> getListOfStringValueTrimmed(WorkflowMessage message, String paramName) throws FileManagementException {
		// A null payload is treated like a missing parameter.
		Object value = message.getPayload() != null ? message.getPayload().getParameterValue(paramName) : null;

		if (value == null) {
			throw new FileManagementException(String.format("Parameter %s is not found or does not have value.", paramName));
		} else if (!(value instanceof List)) {
			throw new FileManagementException(String.format("Parameter %s has to be List data type.", paramName));
		}

		List<String> list = (List<String>) value;
		List<String> listStringValueTrimmed = new ArrayList<>();

		// Only exactly-empty strings are dropped. " " is trimmed to "" and kept.
		for (String each : list) {
			if (!each.isEmpty()) {
				listStringValueTrimmed.add(each.trim());
			}
		}

		// A list whose elements were all empty fails like a missing parameter.
		if (listStringValueTrimmed.isEmpty()) {
			throw new FileManagementException(String.format("Parameter %s is not found or does not have value.", paramName));
		}
		return listStringValueTrimmed;
	}

	/**
	 * Give names and content of each file from tar archive.
	 */
	static class TarArchiveFiles {
		/**
		 * "" means no CBR file, and checkFileMatchBetweenManifestAndTar relies on isEmpty() to
		 * skip it.
		 */
		private String cbrFileName = ""; // only one cbr file in the package
		private final List<String> mbrFileNameList; // Allow multiple mbr file names
		private String manifestFileName;
		private String manifestFileContent;
		private final List<String> unknownFileList;

		TarArchiveFiles() {
			this.mbrFileNameList = new ArrayList<>();
			this.unknownFileList = new ArrayList<>();
		}

		String getCbrFileName() {
			return cbrFileName;
		}

		void setCbrFileName(String cbrFileName) {
			this.cbrFileName = cbrFileName;
		}

		List<String> getMbrFileNameList() {
			return mbrFileNameList;
		}

		void addMbrFileName(String mbrFileName) {
			this.mbrFileNameList.add(mbrFileName);
		}

		String getManifestFileContent() {
			return manifestFileContent;
		}

		String getManifestFileName() {
			return manifestFileName;
		}

		/**
		 * Overwrites any earlier call. resolveTar rejects archives that would call this more than
		 * once.
		 */
		void addXmlFile(String filename, String content) {
			manifestFileName = filename;
			manifestFileContent = content;
		}

		List<String> getUnknownFileList() {
			return unknownFileList;
		}

		void addUnknownFile(String unknowFile) {
			unknownFileList.add(unknowFile);
		}
	}

	/**
	 * Marks a package that fails validation. It is reported in the response rather than thrown out
	 * of performOperation.
	 */
	static class InvalidException extends Exception {
		public InvalidException(String message) {
			super(message);
		}
	}
}
