/*
 * Parses an ADI XML package description, validating it against a bundled XSD while it is read, and
 * then answers queries against the parsed DOM with XPath. One of the load methods must run first,
 * because every getter, extractAssets and getNodes read the document that load stores. Each load
 * replaces the previously held document. Schema errors and fatal errors abort the parse through
 * SCHEMA_ERRORS, while warnings are only logged. Package-level getters read attributes of the
 * first matching element.
 */
package com.sysavio.workflow.util.adi;

import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.validation.Schema;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class ADI11Parser {

	/**
	 * Parsed document set by load and shared by every query method; it is replaced wholesale on
	 * each load.
	 */
	private Document adi;
	/**
	 * Matches AMS elements of assets nested inside another Asset, as opposed to the package AMS
	 * matched by PACKAGE_XPATH.
	 */
	private static final String ASSET_CLASS_XPATH = "//Asset/Asset/Metadata/AMS";
	private static final String TITLE_BRIEF_XPATH = "//App_Data[@Name='Title_Brief']";
	private static final String RUN_TIME_XPATH = "//App_Data[@Name='Run_Time']";
	private static final String APP_DATA_VALUE = "Value";
	/**
	 * Matches the AMS directly under the root's Metadata; the package asset id, provider and
	 * provider id are read from its attributes.
	 */
	private static final String PACKAGE_XPATH = "//ADI/Metadata/AMS";
	private static final String PROVIDER_ID = "Provider_ID";
	private static final String PROVIDER = "Provider";
	private static final String ASSET_ID = "Asset_ID";
	private static final String ASSET_CLASS = "Asset_Class";
	private static final String ADI_XSD = "com/sysavio/workflow/util/adi/adi.xsd";
	/**
	 * Selects the Description attribute of whichever AMS has Asset_Class package, anywhere in the
	 * document.
	 */
	private static final String PKG_DESC_XPATH = "//AMS[@Asset_Class='package']/@Description";

	private static final Logger logger = Logger.getLogger(ADI11Parser.class);

	/**
	 * Rethrowing from error and fatalError makes a schema violation end DocumentBuilder.parse with
	 * an exception, which load then wraps; warnings are logged and parsing goes on.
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

	/**
	 * Each call yields a fresh parser holding no document until load is called.
	 */
	public static ADI11Parser newInstance() {
		return new ADI11Parser();
	}

	private ADI11Parser() {
	}

	/**
	 * 
	 * @param path
	 *            path to ADI xml
	 */
	public void load(String path) {
		// Schema loading, builder setup and parsing share one try, so a bad XSD, a missing file or
		// an invalid document all surface as the same unchecked exception carrying the path.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the ADI document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Schema schema = XMLDocumentUtility.loadSchema(ADI_XSD);
			dbf.setSchema(schema);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(SCHEMA_ERRORS);
			// Assigned only after a successful parse, so a failed load leaves any earlier document
			// in place.
			adi = db.parse(new File(path));
		} catch (Exception ex) {
			throw new RuntimeException("Failed to read ADI file " + path, ex);
		}
	}

	/**
	 * 
	 * 
	 * @param in
	 *            Input Stream of ADI xml
	 */
	public void load(InputStream in) {
		// Same steps as the path variant but reads from the caller's stream.
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the ADI document
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Schema schema = XMLDocumentUtility.loadSchema(ADI_XSD);
			dbf.setSchema(schema);
			DocumentBuilder db = dbf.newDocumentBuilder();
			db.setErrorHandler(SCHEMA_ERRORS);
			adi = db.parse(in);
		} catch (Exception ex) {
			throw new RuntimeException(
					"Failed to read the input stream for ADI file", ex);
		}
	}

	public List<Asset> extractAssets() {

		List<Asset> assets = new ArrayList<Asset>();

		try {
			final XPath xpath = XPathFactory.newInstance().newXPath();
			// Selects AMS elements nested under two Asset levels. An AMS without Asset_Class or
			// Asset_ID fails on getTextContent, and the catch below then fails the extraction.
			final NodeList nodes = (NodeList) xpath.evaluate(ASSET_CLASS_XPATH,
					adi, XPathConstants.NODESET);

			// Assets come out in document order, one per matching AMS.
			for (int i = 0; i < nodes.getLength(); i++) {
				Asset asset = new Asset();
				asset.setContentType(nodes.item(i).getAttributes()
						.getNamedItem(ASSET_CLASS).getTextContent());
				asset.setAssetId(nodes.item(i).getAttributes()
						.getNamedItem(ASSET_ID).getTextContent());
				assets.add(asset);
			}

		} catch (Exception ex) {
			// Errors are logged and rethrown unchecked, so callers never get a partial list.
			logger.error("Failed to load the set of assets from adi.xml", ex);
			throw new RuntimeException("Failed to load the set of assets from adi.xml", ex);
		}

		return assets;
	}

	/**
	 * Reads the Value attribute of the first App_Data named Title_Brief anywhere in the document;
	 * returns null when there is none.
	 */
	public String getBriefTitle() {
		return getAttributeValue(TITLE_BRIEF_XPATH, APP_DATA_VALUE);
	}

	/**
	 * XPath string conversion yields an empty string rather than null when no package AMS carries
	 * a Description.
	 */
	public String getPackageDescription() {
		return evaluate(PKG_DESC_XPATH);
	}
	

	public String getTitle() {
		throw new UnsupportedOperationException();
	}

	public String getPackageAssetID() {
		return getAttributeValue(PACKAGE_XPATH, ASSET_ID);
	}

	public String getAssetID(String asset) {
		throw new UnsupportedOperationException();
	}

	public String getAssetType(String asset) {
		throw new UnsupportedOperationException();
	}

	public String getProviderID() {
		return getAttributeValue(PACKAGE_XPATH, PROVIDER_ID);
	}

	public String getProvider() {
		return getAttributeValue(PACKAGE_XPATH, PROVIDER);
	}

	public String getRunTime() {
		return getAttributeValue(RUN_TIME_XPATH, APP_DATA_VALUE);
	}

	/**
	 * Runs an arbitrary XPath against the loaded document and, unlike the private helpers, passes
	 * a bad expression back as the checked exception.
	 */
	public NodeList getNodes(String xpathStr) throws XPathExpressionException {

		final XPath xpath = XPathFactory.newInstance().newXPath();
		NodeList nodes = (NodeList) xpath.evaluate(xpathStr, adi,
				XPathConstants.NODESET);
		return nodes;
	}

	/**
	 * NODE evaluation returns only the first match in document order. No match gives null, but a
	 * match lacking the named attribute fails with a NullPointerException from getTextContent.
	 */
	private String getAttributeValue(String xpath, String attribute) {
		try {
			final XPath x = XPathFactory.newInstance().newXPath();
			Node node = (Node) x.evaluate(xpath, adi, XPathConstants.NODE);
			if (node == null) {
				return null;
			}
			return node.getAttributes().getNamedItem(attribute)
					.getTextContent();
		} catch (XPathExpressionException xpee) {
			throw new RuntimeException();
		}
	}

	/**
	 * Evaluates the expression as a string, which is the text of the first selected node.
	 */
	private String evaluate(String xpath) {
		try {
			final XPath x = XPathFactory.newInstance().newXPath();
			return (String) x.evaluate(xpath, adi, XPathConstants.STRING);
		} catch (XPathExpressionException xpee) {
			throw new RuntimeException();
		}
	}
}
