/*
 * Parses an ADI XML document, validating it against a bundled XSD, and answers lookups on the
 * resulting DOM with XPath. Obtain an instance through newInstance and call one of the two load
 * methods before any query, since every query reads the document that load stores. Both loads set
 * up a fresh parser with the schema, an entity resolver serving the bundled DTD and an error
 * handler that turns validation errors into failures, then wrap any exception in a
 * RuntimeException. Single values come from getAttributeValue or evaluate; extractAssets builds
 * Asset objects from each nested asset's AMS element.
 */
package com.sysavio.workflow.util.adi;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class ADI11Parser {
	
	/**
	 * Assigned only when a parse returns, so a failed load leaves the previously loaded document
	 * in place; null until the first successful load.
	 */
	private Document adi;
	
	// xpaths
	private static final String ASSET_CLASS_XPATH = "//Asset/Asset/Metadata/AMS";
	/**
	 * Matches App_Data anywhere in the document, and the single-node lookup takes the first in
	 * document order, so with several assets the first Title_Brief or Run_Time found is returned.
	 */
	private static final String TITLE_BRIEF_XPATH = "//App_Data[@Name='Title_Brief']";
	private static final String RUN_TIME_XPATH = "//App_Data[@Name='Run_Time']";
	
	//attributes
	private static final String APP_DATA_VALUE = "Value";
	
        //package xpath
        private static final String PACKAGE_XPATH = "//ADI/Metadata/AMS";
        
        //package attributes
        private static final String PROVIDER_ID = "Provider_ID";
        private static final String PROVIDER = "Provider";
	private static final String ASSET_ID = "Asset_ID";
	private static final String ASSET_CLASS = "Asset_Class";

	// resources
	private static final String ADI_XSD = "com/sysavio/workflow/util/adi/adi.xsd";
		
	/**
	 * Read through evaluate as a string, so a package without Description yields an empty string,
	 * whereas the attribute lookups yield null when no element matches.
	 */
	private static final String PKG_DESC_XPATH = "//AMS[@Asset_Class='package']/@Description";
	
	private static final  Logger logger = Logger.getLogger(ADI11Parser.class);
	
	/**
	 * Schema violations fail the load; warnings are only logged.
	 */
	private static final ErrorHandler SCHEMA_ERRORS = new ErrorHandler() {
		public void warning(SAXParseException e) {
			logger.warn("ADI schema warning", e);
		}

		public void error(SAXParseException e) throws SAXParseException {
			throw e;
		}

		public void fatalError(SAXParseException e) throws SAXParseException {
			throw e;
		}
	};
	
	private ADI11Parser(){
		
	}
	
	public static ADI11Parser newInstance(){
		
		return new ADI11Parser();
	}
	
	public void load(String path)
	{
		
		try {

			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			
			Schema schema = loadSchema();
			
			// Validation runs during parse, so a document that violates the XSD never reaches adi.
			factory.setSchema(schema);
			
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			
			// Every external entity, including the DTD named in the DOCTYPE, is served from the
			// bundled DTD rather than read from the location the file gives.
			docBuilder.setEntityResolver(new MyEntityResolver());
			docBuilder.setErrorHandler(SCHEMA_ERRORS);
			
		
			adi = docBuilder.parse(new File(path));
			
		} catch (Exception e) {
			// catch every possible exception here
			throw new RuntimeException("Failed to read ADI file " + path, e);
		}
		
	}
	
	public void load(InputStream in ) {
		
		
		try {
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			
			Schema schema = loadSchema();
			
			factory.setSchema(schema);
			
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			
			docBuilder.setEntityResolver(new MyEntityResolver());
			docBuilder.setErrorHandler(SCHEMA_ERRORS);
			
		
			adi = docBuilder.parse(in);
			
		} catch (Exception e) {
			// catch every possible exception here
			throw new RuntimeException("Failed to read the input stream for ADI file", e);
		}
	}
	
	
	/**
	 * Each nested asset's AMS element must carry Asset_Class and Asset_ID. If either is missing,
	 * the failure is logged and rethrown unchecked, so no partial list is returned.
	 */
	public List<Asset> extractAssets() {
		
		List<Asset> assets = new ArrayList<Asset>();
		
		try{
		
			XPath xpath = XPathFactory.newInstance().newXPath();
		
			NodeList nodes = (NodeList)xpath.evaluate(ASSET_CLASS_XPATH, adi, XPathConstants.NODESET);		
		
			for(int i = 0; i< nodes.getLength(); i++){
				
				Asset asset = new Asset();
				// content type comes from Asset_Class, id from Asset_ID
				
				asset.setContentType(nodes.item(i).getAttributes().getNamedItem(ASSET_CLASS).getTextContent());
				asset.setAssetId(nodes.item(i).getAttributes().getNamedItem(ASSET_ID).getTextContent());
				
				assets.add(asset);
			}
		}catch(Exception ex){
			logger.error("Failed to load the set of assets from adi.xml",ex);
			throw new RuntimeException("Failed to load the set of assets from adi.xml", ex);
		}
		
		// Empty when no nested asset AMS element matches, for example an ADI with only the
		// package-level AMS.
		return assets;
	}
	
		
	/**
	 * Reads the XSD from the classpath on every load; any failure here propagates into the
	 * caller's catch and becomes that load's RuntimeException.
	 */
	private Schema loadSchema() throws Exception {
		
		InputStream stream = this.getClass().getClassLoader().getResourceAsStream(ADI_XSD);
		
		return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(new StreamSource(stream));
		
		
	}
	
	/**
	 * Value attribute of the first Title_Brief App_Data, or null when none exists.
	 */
	public String getBriefTitle(){
		
		return getAttributeValue(TITLE_BRIEF_XPATH, APP_DATA_VALUE);
		
	}
	
	public String getPackageDescription() {

		return evaluate(PKG_DESC_XPATH);
	}
	
	public String getTitle(){
		
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Package-level AMS only; ids of nested assets come from extractAssets instead.
	 */
	public String getPackageAssetID(){
		
		return getAttributeValue(PACKAGE_XPATH, ASSET_ID);
	}
	
	public String getAssetID(String asset){
		
		throw new UnsupportedOperationException();
	}
	
	public String getAssetType(String asset){
		
		throw new UnsupportedOperationException();
		
	}
	
	public String getProviderID(){
		
		return getAttributeValue(PACKAGE_XPATH, PROVIDER_ID);
	}
	
	public String getProvider(){
		
		return getAttributeValue(PACKAGE_XPATH, PROVIDER);
	}
	
	
	
	public String getRunTime(){
		
		return getAttributeValue(RUN_TIME_XPATH, APP_DATA_VALUE);
	}
	
	/**
	 * Unlike the private helpers, leaves XPathExpressionException to the caller and returns every
	 * match, not just the first.
	 */
	public NodeList getNodes(String xpathStr) throws XPathExpressionException{
		
		XPath xpath = XPathFactory.newInstance().newXPath();
		
		NodeList nodes = (NodeList)xpath.evaluate(xpathStr, adi, XPathConstants.NODESET);
		
		return nodes;
		
	}
	
	
	/**
	 * Evaluates to the first matching node and reads one of its attributes. No match gives null,
	 * but a matching node lacking the attribute makes getNamedItem return null and getTextContent
	 * throw NullPointerException; for example getProvider on a package AMS without Provider. A bad
	 * expression becomes an unchecked exception.
	 */
	private String getAttributeValue(String xpath, String attribute){
		
		try{
			XPath xPathQuery = XPathFactory.newInstance().newXPath();
		
			
			Node node = (Node) xPathQuery.evaluate(xpath, adi, XPathConstants.NODE);
		
			if( node == null)
				return null;
			else
				return node.getAttributes().getNamedItem(attribute).getTextContent();
		}catch(XPathExpressionException ex){
			throw new RuntimeException();
		}
		
		
	}

        private String evaluate(String xpath){
		
		try{
			XPath xPathQuery = XPathFactory.newInstance().newXPath();
		
			
			return (String) xPathQuery.evaluate(xpath, adi, XPathConstants.STRING);
			
		}catch(XPathExpressionException ex){
			throw new RuntimeException();
		}
		
		
	}
	
	


	// resolves every external entity to the bundled ADI DTD
	class MyEntityResolver implements EntityResolver {

		private static final String DTD_FILE_PATH ="com/sysavio/workflow/util/adi/ADI.DTD";
			
		/**
		 * Ignores publicId and systemId: every entity, whatever it names, gets a new stream over
		 * the same bundled DTD.
		 */
		public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
			
			InputStream fs = this.getClass().getClassLoader().getResourceAsStream(DTD_FILE_PATH);
			
			return (new InputSource(fs));
			
		}
	}
	
	
}
