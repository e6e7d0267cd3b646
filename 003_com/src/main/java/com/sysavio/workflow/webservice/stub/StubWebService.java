/*
 * Message-style Axis endpoint: each request is first answered with a document built by
 * WebServiceUtil, then routed on the name of the first body element. An asset-metadata request
 * hands the attachment's file name to an AssetDeliveries task on a one-thread executor. An
 * asset-ready request reads the location text and, for .mpg or .MPG paths, starts a VTPSEncryption
 * thread. Both jobs run on their own threads and process does not wait for them, while any
 * exception inside process becomes a SOAP fault on the response.
 */
package com.sysavio.workflow.webservice.stub;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axis.MessageContext;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Stub Web Service is a class handles WF_ASSET_ARRIVAL and
 * WF_HOUSE_FILE_READY messages and responds accordingly.
 * 
 * When it receives a WF_ASSET_ARRIVAL message it parses the corresponding
 * ADI11s file and creates a SOAP message for the Integration Manager with the
 * details from the ADI11 file.
 * 
 * When it receives a WF_HOUSE_FILE_READY message it initiates the VTPSEncryption 
 * class to perform the encryption.
 * 
 */
public class StubWebService
{
	private static final Logger logger = Logger.getLogger(StubWebService.class);
	
	private static final String ASSET_ARRIVAL_TAG = "bbv:asset-metadata"; 
	private static final String HF_READY_TAG = "bbv:asset-ready";
	private static final String LOCATION_XPATH = "//location";	
	private static final String PROPERTIES_CONNECTION_STRING = "ConnectionString";
	private static final String VTPS_IP = "VTPS_IP";
	private static final String VTPS_PORT = "VTPS_PORT";
	
	/**
	 * Channel handed out last. It starts at 1, so the first getChannel call returns 0.
	 */
	private static int channel = 1;
	
	public void process (SOAPEnvelope req, SOAPEnvelope resp) throws SOAPException
	{
		try
		{
			logger.info ("Entering process");
			
			MessageContext   currentMsgContext   =   MessageContext.getCurrentContext();
			SOAPMessage 	 msg = currentMsgContext.getMessage();
			Iterator         iterAttachments = msg.getAttachments();
			// Stays null when the request has no attachment and is passed to processRequest as
			// null in that case.
			String content = null;
			String fileName = "";
			
			// Only the first attachment is read; any further attachments are ignored.
			if(iterAttachments.hasNext()){
			    logger.info("-- Attachment Found --");
			    
			    AttachmentPart attachment = (AttachmentPart) iterAttachments.next();
			    fileName = attachment.getDataHandler().getName();
			    String contentType = attachment.getContentType();
			    logger.info("Name: "+fileName+" "+"ContentType: "+contentType);
			    
			    InputStream is = attachment.getDataHandler().getInputStream();
			    
			    BufferedReader br = new BufferedReader(new InputStreamReader(is));
		        StringBuffer buffer = new StringBuffer();
		        String line = null;
		        try {
		        	// Lines are re-joined with the platform line separator, so line endings are
		        	// normalised and a trailing separator is added even if the input had none.
		        	while ((line = br.readLine()) != null) {
		        		buffer.append(line);
		        		buffer.append(System.getProperty("line.separator"));
		        	}
		        } finally {
		        	br.close();
		        }

		        content = buffer.toString();
			}
			
			WebServiceUtil wsUtil = new WebServiceUtil();			
			// processRequest receives the first body element's string form together with the
			// attachment text, and the document it returns is added to the response body.
			Iterator  iter = req.getBody().getChildElements ();
			if (iter.hasNext())
			{
				Object objElement = iter.next();
				
				if (objElement instanceof SOAPElement)
				{
					Document respDocument = wsUtil.processRequest(((SOAPElement)objElement).toString(), content);
					resp.getBody().addDocument(respDocument);
				}
			}
			
			// The body is walked again from the start, so that same first element also drives the
			// routing below.
			SOAPBody body = req.getBody();
			Iterator children = body.getChildElements();
			
			if (children.hasNext()) {
				Element child = (Element)children.next();
				String nodeName = child.getNodeName();

				logger.debug(nodeName);
				
				if (nodeName.equals(ASSET_ARRIVAL_TAG)) {
					// A new single-thread pool is created per request. Calling shutdown right
					// after submit still lets the queued task run, lets the thread exit when it is
					// done, and lets process return at once.
					ExecutorService executor = Executors.newFixedThreadPool(1);
					executor.submit(new AssetDeliveries(fileName, wsUtil.getPropertyValue(PROPERTIES_CONNECTION_STRING)));
					// let the worker thread end once the submitted task is done
					executor.shutdown();
				} else if (nodeName.equals(HF_READY_TAG)) {
					String locationPath = extractPath(child);					
					logger.debug("xpath location: "+locationPath);
					
					// Only MPEG paths are passed on for encryption; any other location is logged
					// and otherwise ignored.
					if ( (locationPath.endsWith(".mpg")) || (locationPath.endsWith(".MPG")) ) {							
						// delegate to another thread for calling the VTPS_SERVER						
						initiateVTPSEncryption(locationPath, wsUtil.getPropertyValue(VTPS_IP), wsUtil.getPropertyValue(VTPS_PORT));							 
					}
				}
			}
		
			logger.info ("Exiting process");	
		}
		catch (Exception e)
		{
			logger.error("Error", e);
			
			addSOAPFault(resp, e);
		}
	}
	
	/**
	 * The element is serialised and reparsed into its own document, so the //location search
	 * covers only this element's subtree. A missing location element becomes a RuntimeException,
	 * which process turns into a SOAP fault.
	 */
	private String extractPath (Element child) throws Exception {
		String result = null;
		
		StringWriter w = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(child), new StreamResult(w));
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		Document configDoc = DocumentBuilderFactory.newInstance()
			.newDocumentBuilder().parse(new ByteArrayInputStream(w.toString().getBytes("UTF-8")));
		
		try {
			Element e = (Element) xpath.evaluate(LOCATION_XPATH, configDoc, XPathConstants.NODE);
			if (e == null) { 
				throw new RuntimeException("<location> element not found"); 
			}
			result = e.getTextContent();
		}
		catch (XPathExpressionException e) { 
			throw new RuntimeException("Failed to parse document", e); 
		}
		
		return result;
	}
	
	private void initiateVTPSEncryption (String location, String vtpsIP, String vtpsPort) {
		// extract the houseMaterialId
		String houseMatId = location.substring(location.lastIndexOf("\\")+1, location.lastIndexOf("."));
		String broadcastMatId = "b" + houseMatId.substring(1);
		logger.debug("houseMat="+houseMatId+", broadcastMatId="+broadcastMatId);											
		
		// A non-numeric port makes new Integer throw NumberFormatException, which process reports
		// as a fault. Otherwise the thread is started and never joined.
		VTPSEncryption startEncryptionThread = new VTPSEncryption(houseMatId, broadcastMatId, vtpsIP, new Integer(vtpsPort).intValue(), getChannel());
		startEncryptionThread.start();
	}
	
	private void addSOAPFault (SOAPEnvelope envelope, Throwable e) {
		try
		{
			envelope.getBody().addFault();
			// The fault string is the exception's toString(), that is, its class name followed by
			// its message.
			envelope.getBody().getFault().setFaultString(e.toString());
			logger.info(envelope.getBody().getFault().getFaultString());
		}
		catch (SOAPException se) { 
			logger.error("Exception while adding soap fault message", se); 
		}
	}
	
	/**
	 * Synchronised on the class, so concurrent requests still get strictly alternating values: 0,
	 * 1, 0, 1 and so on.
	 */
	private static synchronized int getChannel () {
		channel = (channel == 1? 0 : 1);		
		return channel; 
	}	
}
