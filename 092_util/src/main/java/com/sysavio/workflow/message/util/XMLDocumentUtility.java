/*
 * Parses XML from strings, files, streams and class path resources into W3C DOM documents, and
 * writes DOM nodes back out as text or files through dom4j, which is also used to pretty-print raw
 * XML strings. Every parser here is built with external entities and external DTD loading turned
 * off, through getDocBuilder for DOM and parseDom4jText for dom4j. Output methods turn the owning
 * DOM document into a dom4j document and write it with an OutputFormat from createFormat, using
 * the declared document encoding unless one is passed in. XPath helpers read, set and select
 * nodes, and unescapeUnicodeChar replaces "&#...;" references in plain text.
 */
package com.sysavio.workflow.message.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.dom4j.io.DOMReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XMLDocumentUtility {

	private static final Logger LOGGER = new TitleWoContextLogger(
			Logger.getLogger(XMLDocumentUtility.class));

	/**
	 * Marks the start of a numeric character reference; unescapeUnicodeChar scans for it.
	 */
	public static final String ESCAPE_INDICATOR = "&#";

	/**
	 * Captures the encoding name from a leading XML declaration, allowing leading whitespace and
	 * either quote style, so `<?xml version="1.0" encoding='UTF-8'?>` yields UTF-8.
	 */
	private static final Pattern XML_DECLARATION_ENCODING = Pattern
			.compile("^\\s*<\\?xml[^>]*?encoding\\s*=\\s*[\"']([^\"']*)[\"']");

	/**
	 * Builds a fresh, non-thread-bound builder per call. A ParserConfigurationException, for
	 * example from an unsupported feature, is logged and rethrown as an unchecked DOMException
	 * with NOT_SUPPORTED_ERR, so callers do not declare it.
	 */
	protected static DocumentBuilder getDocBuilder(boolean validating,
			boolean nameware) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			if (validating) {
				factory.setValidating(validating);
			}
			factory.setNamespaceAware(nameware);
			// Do not resolve external entities
			factory.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			factory.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
			factory.setFeature(
					"http://apache.org/xml/features/nonvalidating/load-external-dtd",
					false);
			return factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			LOGGER.warn("Failed to create DocumentBuilder", e);
			throw new org.w3c.dom.DOMException(
					org.w3c.dom.DOMException.NOT_SUPPORTED_ERR,
					e.getMessage());
		}
	}

	/**
	 * Evaluates the expression relative to n and overwrites the text content of the first matching
	 * node, replacing any child nodes.
	 */
	public static void setNodeValue(String expression, String value,
			XPath xPath, Node n) throws Exception {
		Node node = (Node) xPath.evaluate(expression, n, XPathConstants.NODE);
		node.setTextContent(value);
	}

	public static String getNodeValue(String expression, XPath xPath, Node n)
			throws Exception {
		// An expression starting with "$" is a literal rather than XPath: "$abc" returns "abc"
		// without evaluation.
		if (expression.substring(0, 1).equals("$")) {
			return expression.substring(1);
		}
		Node node = (Node) xPath.evaluate(expression, n, XPathConstants.NODE);
		// No match gives an empty string instead of null.
		return node != null ? node.getTextContent() : "";
	}

	public static NodeList getNodeSet(String expression, XPath xPath,
			Document doc) throws Exception {
		return (NodeList) xPath.evaluate(expression, doc,
				XPathConstants.NODESET);
	}

	public static String convertToString(Node node, String encoding)
			throws IOException {
		return convertToString(node, encoding, false);
	}

	public static String convertToString(Node node,
			boolean suppressDeclaration) throws IOException {
		// The encoding comes from the declaration of the owning document, so a node from a
		// document parsed with encoding="ISO-8859-1" is written with that encoding.
		Document w3cDOM = node instanceof Document ? Document.class
				.cast(node) : node.getOwnerDocument();
		OutputFormat format = createFormat(w3cDOM.getXmlEncoding(), false);
		format.setSuppressDeclaration(suppressDeclaration);
		return convertToString(node, format);
	}

	public static String convertToString(Node node, boolean pretty,
			boolean suppressDeclaration) throws IOException {
		Document w3cDOM = node instanceof Document ? Document.class
				.cast(node) : node.getOwnerDocument();
		OutputFormat format = createFormat(w3cDOM.getXmlEncoding(), pretty);
		format.setSuppressDeclaration(suppressDeclaration);
		return convertToString(node, format);
	}

	/**
	 * Compact output that keeps the declaration, encoded as the owning document declares.
	 */
	public static String convertToString(Node node) throws IOException {
		Document w3cDOM = node instanceof Document ? Document.class
				.cast(node) : node.getOwnerDocument();
		return convertToString(node, w3cDOM.getXmlEncoding());
	}

	public static String convertToString(Node node, String encoding,
			boolean pretty) throws IOException {
		return convertToString(node, createFormat(encoding, pretty));
	}

	/**
	 * getDom4jDoc reads the whole owning document, so passing an element still writes the entire
	 * document, not just that element's subtree.
	 */
	private static String convertToString(Node node, OutputFormat format)
			throws IOException {
		org.dom4j.Document document = getDom4jDoc(node);
		StringWriter w = new StringWriter();
		XMLWriter xmlWriter = new XMLWriter(w, format);
		xmlWriter.write(document);
		// Trimming drops the leading and trailing whitespace the writer adds, such as a final
		// newline.
		return w.getBuffer().toString().trim();
	}

	/**
	 * True for null and for whitespace-only text such as "  \n".
	 */
	private static boolean isBlank(String xmlContent) {
		return xmlContent == null ? true
				: xmlContent.trim().length() == 0 ? true : false;
	}

	private static OutputFormat createFormat(String encoding, boolean pretty) {
		// The compact format drops insignificant whitespace; pretty output indents nested elements
		// by four spaces per level.
		OutputFormat format = pretty ? OutputFormat.createPrettyPrint()
				: OutputFormat.createCompactFormat();
		// Keeps the root element on the same line as the declaration.
		format.setNewLineAfterDeclaration(false);
		if (pretty) {
			format.setIndentSize(4);
		}
		format.setEncoding(encoding);
		return format;
	}

	private static org.dom4j.Document parseDom4jText(String text)
			throws DocumentException, SAXException {
		SAXReader reader = new SAXReader();
		reader.setFeature(
				"http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature(
				"http://xml.org/sax/features/external-parameter-entities",
				false);
		reader.setFeature(
				"http://apache.org/xml/features/nonvalidating/load-external-dtd",
				false);
		// The text is already characters, so the matched name is kept mainly as a fallback: if the
		// parsed document reports no encoding, it is set from the declaration so pretty can write
		// it back.
		Matcher matcher = XML_DECLARATION_ENCODING.matcher(text);
		String encoding = matcher.find() ? matcher.group(1) : null;
		InputSource source = new InputSource(new StringReader(text));
		source.setEncoding(encoding);
		org.dom4j.Document doc = reader.read(source);
		if (doc.getXMLEncoding() == null) {
			doc.setXMLEncoding(encoding);
		}
		return doc;
	}

	/**
	 * Whatever the node, the conversion starts at its owning document.
	 */
	private static org.dom4j.Document getDom4jDoc(Node node) {
		Document w3cDOM = node instanceof Document ? Document.class
				.cast(node) : node.getOwnerDocument();
		return new DOMReader().read(w3cDOM);
	}

	public static Document loadXml(String xmlString) throws SAXException,
			IOException {
		DocumentBuilder builder = getDocBuilder(false, false);
		return builder.parse(new InputSource(new StringReader(xmlString)));
	}

	/**
	 * The string is encoded to bytes and decoded back with the platform default charset, whereas
	 * loadXml reads the characters directly.
	 */
	public static Document loadXmlStream(String xmlString) throws SAXException,
			IOException {
		DocumentBuilder builder = getDocBuilder(false, false);
		return builder.parse(new InputSource(new InputStreamReader(
				new ByteArrayInputStream(xmlString.getBytes()))));
	}

	public static Document loadXml(String xmlString, boolean isNSAware)
			throws Exception {
		DocumentBuilder builder = getDocBuilder(false, isNSAware);
		return builder.parse(new InputSource(new StringReader(xmlString)));
	}

	/**
	 * The resource is looked up through the given class loader; the stream is parsed without
	 * namespace awareness.
	 */
	public static Document loadFile(ClassLoader classloader, String filePath,
			boolean validating) throws SAXException, IOException {
		return loadFile(classloader.getResourceAsStream(filePath), validating,
				false);
	}

	/**
	 * Owns the stream: it is handed to ResourceUtil.quietClose in finally, whether parsing
	 * succeeds or throws.
	 */
	private static Document loadFile(InputStream stream, boolean validating,
			boolean nameSpaceAware) throws SAXException, IOException {
		try {
			return getDocBuilder(validating, nameSpaceAware).parse(stream);
		} finally {
			ResourceUtil.quietClose(stream);
		}
	}

	/**
	 * Resolves filePath as a class path resource of this class's loader, not as a file system
	 * path.
	 */
	public static Document loadFile(String filePath) throws Exception {
		return loadFile(XMLDocumentUtility.class.getClassLoader(), filePath);
	}

	public static Document loadFile(File file) throws SAXException,
			IOException {
		DocumentBuilder builder = getDocBuilder(false, false);
		FileInputStream fis = new FileInputStream(file);
		try {
			return builder.parse(new InputSource(fis));
		} finally {
			ResourceUtil.quietClose(fis);
		}
	}

	public static Document loadFile(ClassLoader classloader, String filePath)
			throws Exception {
		return loadFile(classloader, filePath, false);
	}

	public static Document loadFile(ClassLoader classloader, String filePath,
			boolean validating, boolean nameSpaceAware) throws SAXException,
			IOException {
		return loadFile(classloader.getResourceAsStream(filePath), validating,
				nameSpaceAware);
	}

	/**
	 * Loads a W3C XML Schema from a class path resource, handing the stream to
	 * ResourceUtil.quietClose in finally.
	 */
	public static Schema loadSchema(String path) throws SAXException {
		InputStream stream = null;
		try {
			stream = XMLDocumentUtility.class.getClassLoader()
					.getResourceAsStream(path);
			return SchemaFactory.newInstance(
					XMLConstants.W3C_XML_SCHEMA_NS_URI)
					.newSchema(new StreamSource(stream));
		} finally {
			ResourceUtil.quietClose(stream);
		}
	}

	/**
	 * Writes the document pretty-printed, in its declared encoding, to filePath, replacing any
	 * existing file.
	 */
	public static void save(Document document, String filePath)
			throws IOException {
		DOMReader domReader = new DOMReader();
		org.dom4j.Document dom4jDoc = domReader.read(document);
		OutputFormat format = createFormat(document.getXmlEncoding(), true);
		XMLWriter xmlWriter = null;
		try {
			FileOutputStream fos = new FileOutputStream(new File(filePath));
			xmlWriter = new XMLWriter(fos, format);
			xmlWriter.write(dom4jDoc);
			// Flushes buffered output before the writer is closed in finally.
			xmlWriter.flush();
		} finally {
			ResourceUtil.quietClose(xmlWriter);
		}
	}

	public static String pretty(String xmlContent) {
		return pretty(xmlContent, false);
	}

	public static String pretty(String xmlContent, boolean suppressDeclaration) {
		// Null and whitespace-only input are returned as given.
		if (isBlank(xmlContent)) {
			return xmlContent;
		}
		String prettyXml = xmlContent;

		try {

			org.dom4j.Document doc = parseDom4jText(xmlContent);
			StringWriter sw = new StringWriter();

			OutputFormat format = createFormat(doc.getXMLEncoding(), true);
			format.setSuppressDeclaration(suppressDeclaration);
			XMLWriter xw = new XMLWriter(sw, format);
			xw.write(doc);
			// Unlike convertToString, the result is not trimmed.
			return sw.toString();
		} catch (Exception ex) {
			// Any parse or write failure is logged with the full input, and the input is then
			// returned unchanged.
			LOGGER.warn("Failed to load/parse the XML.\n" + xmlContent, ex);
		}

		return prettyXml;
	}

	public static String unescapeUnicodeChar(String xmlString) {
		// Null or blank input gives an empty string, unlike pretty, which returns the input.
		if (StringUtils.isBlank(xmlString)) {
			return "";
		}

		int firstAmp = xmlString.indexOf(XMLDocumentUtility.ESCAPE_INDICATOR);
		if (firstAmp < 0) { // Doesn't have any escaped char
			return xmlString;
		}
		// Sizes the buffer at 10% over the input length, so 100 characters reserve 110.
		StringWriter stringWriter = new StringWriter(
				(int) (xmlString.length() + xmlString.length() * 0.1));

		int unescapedStartIndex = firstAmp;
		// Starting at 0 makes the first write copy the text before the first reference. Tracing
		// "a&#65;b&#66;": "a" is copied, "&#65;" becomes "A", "b" is copied, "&#66;" becomes "B",
		// giving "aAbB".
		int unescapedEndIndex = 0;

		// Replace each "&#...;" character reference with the character itself
		while (unescapedStartIndex > -1) {
			stringWriter.write(xmlString.substring(unescapedEndIndex,
					unescapedStartIndex));
			// start for looking for next one
			unescapedEndIndex = xmlString.indexOf(';', unescapedStartIndex);
			// With no ';' after "&#", the end is reset to the start, so the remainder from "&#"
			// onward is copied unchanged. For example, "x&#65" stays "x&#65".
			if (unescapedEndIndex < 0) {
				unescapedEndIndex = unescapedStartIndex;
				break;
			} else {
				// Moves past the ';' so that it belongs to this reference and is not copied again
				// as plain text. For example, "a&#65;b" becomes "aAb".
				unescapedEndIndex++;
				String unicodeCharString = xmlString.substring(
						unescapedStartIndex, unescapedEndIndex);
				stringWriter.write(StringEscapeUtils
						.unescapeXml(unicodeCharString));
			}
			// Searching from just past the previous ';' skips the reference already handled.
			unescapedStartIndex = xmlString.indexOf(
					XMLDocumentUtility.ESCAPE_INDICATOR, unescapedEndIndex);
		}
		// Copies whatever follows the last reference, or, after an unterminated "&#", the rest of
		// the input from that point.
		stringWriter.write(xmlString.substring(unescapedEndIndex,
				xmlString.length()));
		return stringWriter.toString();

	}
}
