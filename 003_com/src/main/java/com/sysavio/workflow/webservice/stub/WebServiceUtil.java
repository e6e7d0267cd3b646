/*
 * Takes an incoming XML message as text, stores it and an optional attachment as files, and builds
 * the acknowledgement document returned to the caller. processRequest parses the text and derives
 * one file name from the root element name and the current time. It writes the attachment into the
 * configured attachment folder and the raw message into the configured message folder, then builds
 * the reply, either from WFSMessageHandler or as an element named after the input root plus
 * "-ack". Any failure along the way makes processRequest return null.
 */
package com.sysavio.workflow.webservice.stub;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WebServiceUtil
{
	private static final String FILE_EXTENSION = ".xml";
	private static final String PATH_SEPARATOR = System.getProperty("file.separator");
	private static final String PROPERTIES_MESSAGE_FOLDER_PATH = "MessageFolderPath";
	private static final String PROPERTIES_ATTACHMENT_FOLDER_PATH = "AttachmentFolderPath";
	private static final String MESSAGE_TAG_DEEPCOPY = "bbv:asset-metadata";	
	private static final Logger logger = Logger.getLogger(WebServiceUtil.class);
	
	public Document processRequest(String inputString, String attachment)
	{
		
			try {
				logger.info("Entering processRequest");
				Document inputDoc = convertStringToDocument(inputString);
				// The name is computed once, so the attachment and the message share it and differ
				// only by folder. If parsing failed, inputDoc is null here and this call throws,
				// which the catch below turns into a null return.
				String fileName = generateUniqueFileName(inputDoc);
				// A null attachment skips the attachment folder entirely, while an empty string is
				// still written as an empty file. The attachment is written before the message, so
				// a later message-write failure leaves the attachment on disk.
				if (attachment != null)
				{
				String attachmentFolderPath = StubWebServiceProperties.getInstance().getProperty(PROPERTIES_ATTACHMENT_FOLDER_PATH);
				String attachmentFilePath = attachmentFolderPath + PATH_SEPARATOR + fileName;				
				if (!dumpFile(attachmentFolderPath, attachmentFilePath, attachment))
				{
					return null;
				}
				logger.info("Attachment stored in the attachment folder");
				}
				
				
				String messageFolderPath = StubWebServiceProperties.getInstance().getProperty(PROPERTIES_MESSAGE_FOLDER_PATH);				
				String messageFilePath = messageFolderPath + PATH_SEPARATOR + fileName;				
				if (!dumpFile(messageFolderPath, messageFilePath, inputString))
				{
					return null;
				}
				logger.info("Message stored in the Message folder");
				
				Document outputDoc = makeAckDocument(inputDoc);
				logger.info("Exiting processRequest");
				return outputDoc;
			}
		
			catch (Throwable ex) {
				logger.error("Error in processRequest:", ex);
				ex.printStackTrace();
			}	
		
		return null;
		
	}
	
	/**
	 * Example: a root named ns:order gives ns-order_ followed by
	 * year_month_day_hour_minutes_seconds_milliseconds and .xml, with the hour unpadded 0-23.
	 * Names are distinct only to the millisecond, so two same-root messages in one millisecond
	 * share a file and the second write replaces the first.
	 */
	private String generateUniqueFileName(Document outputDoc)
	{
		logger.info("Entering generateUniqueFilePath");
		Element outputRoot = outputDoc.getDocumentElement();
		String outputFileName = outputRoot.getNodeName();
		outputFileName = outputFileName.replace(':', '-');
		SimpleDateFormat formatter = new SimpleDateFormat(
				"_yyyy_MM_dd_H_mm_ss_SSS");
		outputFileName += formatter.format(Calendar.getInstance()
				.getTime()) + FILE_EXTENSION;
		logger.info("Exiting generateUniqueFileName");
		return outputFileName;
	}
	
	private Document makeAckDocument(Document inputDoc) throws ParserConfigurationException
	{
		logger.info("Entering MakeAckDocument");
		WFSMessageHandler wfsHandler = new WFSMessageHandler();
		// The WFS check runs first, and every message it does not claim gets the CSM-style ack.
		if (wfsHandler.isWFSMessage(inputDoc))
		{
			return wfsHandler.makeWFSResponseDocument(inputDoc);
		}
		else
		{
			return makeCSMResponseDocument(inputDoc);
		}
	}
	
	/**
	 * Example: root bbv:asset-metadata with attribute id=7 yields bbv:asset-metadata-ack with id=7
	 * plus copies of all the root's child nodes. Any other root, say x:notice, yields x:notice-ack
	 * with its attributes only.
	 */
	private Document makeCSMResponseDocument(Document inputDoc)throws ParserConfigurationException
	{
		logger.info("Entering MakeCSMResponseDocument");
	
		/*CSM message body format: 
	
		<asset-metadata-ack/> (with optional metadata from the input message)
		
		*/
		
		
		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();		
		Document outputDoc = db.newDocument();		
		Element inputRoot = inputDoc.getDocumentElement();        
        String inputRootName = inputRoot.getNodeName();				
		String outputRootName= inputRootName + "-ack";
		Element outputRoot = outputDoc.createElement(outputRootName);
		
		NamedNodeMap inputMap = inputRoot.getAttributes();
        // Namespace declarations on the root are attributes in the DOM, so they are copied too and
        // still declare the prefixes used in the ack.
        for (int i = 0; i < inputMap.getLength(); i++) {
            Node attributeNode = inputMap.item(i);
            outputRoot.setAttribute(attributeNode.getNodeName(), attributeNode.getNodeValue());
        }
		
		if(isDeepCopyRequired(inputRootName))
		{
			
			NodeList inputNodes= inputRoot.getChildNodes();
					
			for (int i=0; i<inputNodes.getLength(); i++)
			{
				 Node inputNode = inputNodes.item(i);
				 // Nodes belong to the document that created them, so each child is deep-imported
				 // into outputDoc before appending. Whitespace text and comments are copied along
				 // with elements.
				 Node outputNode = outputDoc.importNode(inputNode, true);
			     outputRoot.appendChild(outputNode);
			}
		}
		
		outputDoc.appendChild(outputRoot);	
		logger.info("Exiting MakeCSMResponseDocument");
		return outputDoc;
    }
	
	private boolean isDeepCopyRequired(String rootNodeName)
	{
		if(MESSAGE_TAG_DEEPCOPY.equals(rootNodeName))
		{
		return true;	
		}
		
		return false;
	}
	/**
	 * Returns null instead of throwing when parser setup, parsing or reading fails. The error is
	 * logged at info level and printed.
	 */
	private Document convertStringToDocument(String xmlString)
	{
		Document d = null;
		try
		{
			logger.info("Entering convertStringToDocument");
		
		InputSource is = new InputSource(new StringReader(xmlString));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities or external DTDs of incoming messages
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Entity references stay as reference nodes rather than being replaced by their text.
        dbf.setExpandEntityReferences(false);
        DocumentBuilder db = dbf.newDocumentBuilder();  
        d = db.parse(is);
        logger.info("Exiting convertStringToDocument");
		}
        catch (ParserConfigurationException pce)
        {
        	logger.info("Error from convertStringToDocument" + pce.toString());
        	pce.printStackTrace();
        }
        catch (SAXException se)
        {
        	logger.info("Error from convertStringToDocument" + se.toString());
        	se.printStackTrace();
        }
        catch (IOException ie)
        {
        	logger.info("Error from convertStringToDocument" + ie.toString());
        	ie.printStackTrace();
        }		 
		return d;
	}
	
	
	/**
	 * Serialises a DOM back to text through a default identity Transformer, with no output
	 * properties set.
	 */
	private String convertDocumentToString(
			Document doc) throws TransformerException,
			TransformerConfigurationException {
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		StringWriter stringWriter = new StringWriter();
		transformer.transform(new DOMSource(doc), new StreamResult(
				stringWriter));
		return stringWriter.getBuffer().toString();
	}
	
	/**
	 * Makes sure the folder exists, then writes xmlString to path, replacing any existing file.
	 * Returns true only when the write and flush succeed.
	 */
	private boolean dumpFile(String folder, String path, String xmlString) {
		
		try {		
			File file = new File(folder);			
				if (!file.exists()) {
					logger.info("The configured directory: " + folder
							+ " does not exist, creating...");
					// The result of mkdirs is not checked; if creation fails, the FileWriter below
					// throws IOException and the method returns false.
					file.mkdirs();
				}
				else if (!file.isDirectory()) {
					// A plain file occupying the folder's name stops the write with false.
					logger.error("Failed to create configured output directory: "
							+ folder
							+ ", a file with the same name already exists.");
					return false;
				}			
		}
		catch (Exception ex) {
			logger.error("Failed to create configured output directory: "
					+ folder);
			return false;
		}
		
		FileWriter fw = null;
		try {
			logger.info("Entering dumpFile");		
			fw = new FileWriter(new File(path),false);
			fw.write(xmlString);
			fw.flush();
			logger.info("Exiting dumpFile");
			return true;
		}
		catch (IOException io) {
			logger.error("Error from dumpFile:", io);
		}
		finally {
			// Closing in finally releases the file on both paths. A close failure is only logged
			// and does not change a true result already being returned.
			try {
				if (fw != null) {
					fw.close(); // this might throw an exception
				}
			}
			catch (IOException ie) {
				logger.error(
						"Warning from dumpFile (Could not close the file pointer):",
						ie);
			}
		}
		return false;
	}
	
	/**
	 * Reads one key from StubWebServiceProperties; any error while loading or reading is logged
	 * and yields null.
	 */
	public String getPropertyValue(String key)
	{
		String result=null;
		try
		{
			
		result = StubWebServiceProperties.getInstance().getProperty(key);
		}

		catch (Throwable ex) {
			logger.error("Error in getPropertyValue:", ex);
			return null;
		}
		return result;
	}
	}
