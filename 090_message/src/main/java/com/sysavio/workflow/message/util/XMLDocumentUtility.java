package com.sysavio.workflow.message.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.apache.log4j.Logger;
import org.dom4j.io.DOMReader;
import org.dom4j.io.SAXReader;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * This class provides routines to load an xml file into a document.
 * It also has facilities for creating and converting nodes.
*/
public class XMLDocumentUtility {

  /** Logger. */
  private static final Logger LOGGER =
      Logger.getLogger(XMLDocumentUtility.class);

  /** Creates a document builder based on validate flag. */
  protected static DocumentBuilder getDocBuilder(boolean validating,
      boolean nameware) {
    try {
      // A fresh factory and builder on every call, so returned builders are not shared between
      // threads.
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      // An unsupported feature throws ParserConfigurationException, which surfaces below as an
      // unchecked DOMException.
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      if (validating) {
        // In JAXP this turns on DTD validation only; no Schema is attached to the factory.
        factory.setValidating(validating);
      }
      factory.setNamespaceAware(nameware);
      return factory.newDocumentBuilder();
    }
    catch (ParserConfigurationException e) {
      LOGGER.warn("Failed to create DocumentBuilder", e);
      // DOMException is unchecked, so callers declaring only SAXException or IOException can still
      // receive it.
      throw new DOMException(DOMException.NOT_SUPPORTED_ERR, e.getMessage());
    }
  }

  /**
   * Set a single node value.
   * 
   * @param expression
   *          The name of the node to be updated.
   * @param value
   *          The value of the node to be updated.
   * @param xPath
   *          The xpath object.
   * @param n
   *          The xml node.
   */
  public static void setNodeValue(String expression, String value,
      XPath xPath, final Node n) throws Exception {
    Node node =
        (Node) xPath.evaluate(expression, n, XPathConstants.NODE);
    // The expression must select an existing node; a null result throws NullPointerException here.
    node.setTextContent(value);
  }

  /**
   * Exact the node value.
   * 
   * @param expression
   *          The expression to get the node value.
   * @param xPath
   *          The xpath object.
   * @param n
   *          The xml node.
   * @return The node value.
   */
  public static String getNodeValue(String expression, XPath xPath,
      final Node n) throws Exception {
    // A leading "$" marks a literal: "$abc" returns "abc" without evaluation. An empty expression
    // throws StringIndexOutOfBoundsException.
    if (expression.substring(0, 1).equals("$")) {
      return expression.substring(1);
    }
    Node node =
        (Node) xPath.evaluate(expression, n, XPathConstants.NODE);
    // A missing node yields an empty string, never null.
    return (node != null) ? node.getTextContent() : "";
  }

  /**
   * Return a node set that contains nodes.
   * 
   * @param expression
   *          The expression to get the node set.
   * @param xPath
   *          The xpath object to query with.
   * @param doc
   *          The document object where the node exists.
   * @return The node set that contains the nodes.
   */
  public static NodeList getNodeSet(String expression,
      XPath xPath, final Document doc) throws Exception {

    // Returns an empty NodeList, not null, when nothing matches.
    return (NodeList) xPath.evaluate(expression,
        doc, XPathConstants.NODESET);
  }

  /**
   * Convert the xml <code>Node</code> to string.
   * 
   * @param node
   *          the xml <code>Node</code>.
   * @param encoding
   *          the encoding for xml <code>Node</code>.
   * @return the string format of xml <code>Node</code>.
   * @throws IOException
   *           throw IOException if cannot convert
   */
  public static String convertToString(Node node, String encoding)
      throws IOException {
    // Compact output with the XML declaration kept.
    return convertToString(node, encoding, false);
  }

  /**
   * Convert the xml <code>Node</code> to string.
   * 
   * @param node
   *          the xml <code>Node</code>.
   * @param suppressDeclaration
   *          flag whether we want to include declaration of xml node or not
   * @return the string format of xml <code>Node</code>.
   */
  public static String convertToString(Node node, boolean suppressDeclaration)
      throws IOException {

    // Encoding comes from the owner document's declaration; documents without one, or built in
    // memory, report null.
    Document w3cDOM =
        (node instanceof Document) ? Document.class
            .cast(node) : node.getOwnerDocument();
    OutputFormat format =
        createFormat(w3cDOM.getXmlEncoding(),
            false);
    // Replaces the declaration setting chosen by createFormat.
    format.setSuppressDeclaration(suppressDeclaration);
    return convertToString(node, format);
  }

  /**
   * Convert the xml <code>Node</code> to string.
   * 
   * @param node
   *          the xml <code>Node</code>.
   * @param pretty
   *          whether the node is formatted.
   * @param suppressDeclaration
   *          flag whether we want to include declaration of xml node or not
   * @return the string format of xml <code>Node</code>.
   */
  public static String convertToString(Node node, boolean pretty,
      boolean suppressDeclaration) throws IOException {

    Document w3cDOM =
        (node instanceof Document) ? Document.class
            .cast(node) : node.getOwnerDocument();
    OutputFormat format = createFormat(w3cDOM.getXmlEncoding(), pretty);
    format.setSuppressDeclaration(suppressDeclaration);
    return convertToString(node, format);
  }

  /**
   * Convert the xml <code>Node</code> to string.
   * 
   * @param node
   *          the xml <code>Node</code>.
   * @return the string format of xml <code>Node</code>
   */
  public static String convertToString(Node node) throws IOException {
    Document w3cDOM =
        (node instanceof Document) ? Document.class
            .cast(node) : node.getOwnerDocument();
    // Compact output with the declaration kept, using the document's declared encoding.
    return convertToString(node, w3cDOM.getXmlEncoding());
  }

  /**
   * Make it public for other applications to produce the pretty xml.
   * 
   * @param node
   *          the xml <code>Node</code>.
   * @param encoding
   *          the encoding for xml <code>Node</code>.
   * @param pretty
   *          true to make string pretty; otherwise, false
   * @return the string format of xml <code>Node</code>
   */
  public static String convertToString(Node node, String encoding,
      boolean pretty) throws IOException {
    return convertToString(node, createFormat(encoding, pretty));
  }

  /**
   * Convert the xml node to string.
   * 
   * @param node
   *          the xml Node
   * @param format
   *          the output format
   * @return the string format of xml node
   */
  private static String convertToString(Node node, OutputFormat format)
      throws IOException {

    // Always converts the whole owner document, so a non-document node prints the entire document,
    // not just that node.
    org.dom4j.Document document =
        getDom4jDoc(node);
    StringWriter w = new StringWriter();
    XMLWriter xmlWriter = new XMLWriter(w, format);
    xmlWriter.write(document);
    // Trimmed, so no leading or trailing newline survives.
    return w.getBuffer().toString().trim();
  }

  /**
   * Utility method which checks the string is blank or not.
   * 
   * @param xmlContent
   *          the string to be checked
   * @return true if the string is blank (includes null or empty); otherwise, false
   */
  private static boolean isBlank(String xmlContent) {
    // Whitespace-only text counts as blank.
    return xmlContent == null || xmlContent.trim().length() == 0;
  }

  /**
   * Create and return a new isntance of <code>org.dom4j.io.OutputFormat</code>.
   * The returned instance of <code>OutputFormat</code> will be configured with
   * auto-formatting(for elements with LF / CR-LF) according to the given parameters.
   * 
   * @param encoding
   *          the encoding for xml <code>Node</code>
   * @param pretty
   *          true to make string pretty; otherwise, false
   * @return a new instance of <code>org.dom4j.io.OutputFormat</code> based on the
   *         specified properties
   */
  private static OutputFormat createFormat(String encoding, boolean pretty) {

    // Compact output writes no line breaks and trims text; pretty output indents and breaks lines.
    OutputFormat format =
        pretty ? OutputFormat.createPrettyPrint() : OutputFormat
            .createCompactFormat();
    // suppress newline
    format.setNewLineAfterDeclaration(false);
    if (pretty) {
      // use 4 spaces instead of 2 spaces
      format.setIndentSize(4);
    }
    // Written into the declaration; when writing to a stream, as save does, it also sets the byte
    // encoding.
    format.setEncoding(encoding);
    return format;
  }

  /**
   * Create and return a dom4j <code>org.dom4j.Document</code> based on the
   * give XML <code>Node</code>.
   * 
   * @param node
   *          the xml Node
   * @return a valid dom4j <code>org.dom4j.Document</code> instance
   */
  private static org.dom4j.Document getDom4jDoc(Node node) {

    org.w3c.dom.Document w3cDOM =
        (node instanceof org.w3c.dom.Document) ? org.w3c.dom.Document.class
            .cast(node) : node
            .getOwnerDocument();
    // Builds a separate dom4j tree; later edits to the DOM are not reflected in it.
    return new DOMReader().read(w3cDOM);
  }

  /**
   * Helper method to load an xml String into a dom <code>Document</code> object.
   * 
   * @param xmlString
   *          the xml string.
   * @return a dom <code>Document</code> object.
   */
  public static Document loadXml(String xmlString)
      throws SAXException, IOException {

    // Not namespace-aware: prefixed names stay plain qualified names and namespace-based XPath
    // will not match them.
    DocumentBuilder builder = getDocBuilder(false, false);
    return builder.parse(new InputSource(new StringReader(xmlString)));
  }

  /**
   * Helper method to load an xml String into a dom <code>Document</code> object.
   * 
   * @param xmlString
   *          the xml string.
   * @param isNSAware
   *          true if want to build Document which is Name Space Aware otherwise false
   * @return a dom <code>Document</code> object.
   * @throws Exception
   *           throw it any exception occurs.
   */
  public static Document loadXml(String xmlString, boolean isNSAware)
      throws Exception {

    DocumentBuilder builder = getDocBuilder(false, isNSAware);
    return builder.parse(new InputSource(new StringReader(xmlString)));
  }

  /**
   * Loads an XML file into a DOM Document using the specified class loader.
   * 
   * @param classloader
   *          the class loader responsible for acquiring the XML file
   * @param filePath
   *          the name of the file to load; expected to be relative to the specified
   *          class loader
   * @param validating
   *          true, if the DOM document should validate against a schema; false
   *          otherwise
   * @return a DOM Document corresponding to the specified XML document
   * @throws SAXException
   *           if the XML file was malformed
   * @throws IOException
   *           if the XML file could not be loaded
   */
  public static Document loadFile(ClassLoader classloader, String filePath,
      boolean validating) throws SAXException, IOException {
    // A missing resource gives a null stream, which parse rejects with IllegalArgumentException.
    return loadFile(classloader.getResourceAsStream(filePath), validating, false);
  }

  /**
   * Loads an input stream as a DOM document and closes the stream.
   * 
   * @param stream
   *          the input stream hosting an XML document
   * @param validating
   *          true if the document is to be validated against a schema; false otherwise
   * @param namespaceAWare
   *          true if the document is namespace aware; false otherwise
   * @return a DOM document representative of the supplied file
   * @throws SAXException
   *           if the XML document was malformed
   * @throws IOException
   *           if the stream is unable to support an XML transmission
   */
  private static Document loadFile(InputStream stream, boolean validating,
      boolean namespaceAWare) throws SAXException, IOException {
    try {
      return getDocBuilder(validating, namespaceAWare).parse(stream);
    }
    finally {
      // Closes the stream even when parsing fails.
      ResourceUtil.quietClose(stream);
    }
  }

  /**
   * Loads an XML file into a DOM Document using the class loader of this class.
   * 
   * @param filePath
   *          the name of the file to load; expected to be relative to the class loader.
   * @return a DOM Document corresponding to the specified XML document.
   */
  public static Document loadFile(String filePath) throws Exception {
    return loadFile(XMLDocumentUtility.class.getClassLoader(), filePath);
  }

  public static Document loadFile(File file)
      throws SAXException, IOException {

    DocumentBuilder builder = getDocBuilder(false, false);
    // Opened before the try, so a missing file throws before anything needs closing.
    FileInputStream fis = new FileInputStream(file);

    try {
      return builder.parse(new InputSource(fis));
    }
    finally {
      ResourceUtil.quietClose(fis);
    }
  }

  /**
   * Loads an XML file into a DOM Document using the specified class loader.
   * 
   * @param classloader
   *          the class loader responsible for acquiring the XML file.
   * @param filePath
   *          the name of the file to load; expected to be relative to the specified
   *          class loader.
   * @return a DOM Document corresponding to the specified XML document.
   */
  public static Document loadFile(ClassLoader classloader, String filePath)
      throws Exception {
    return loadFile(classloader, filePath, false);
  }

  /**
   * Loads an XML file into a DOM Document using the specified class loader.
   * 
   * @param classloader
   *          the class loader responsible for acquiring the XML file
   * @param filePath
   *          the name of the file to load; expected to be relative to the specified
   *          class loader
   * @param isValidating
   *          true if you need to create validating document.
   * @param isNameSpaceAware
   *          true if you need to load Name Space Aware Document.
   * @return a DOM Document corresponding to the specified XML document
   * @throws SAXException
   *           if the XML file was malformed
   * @throws IOException
   *           if the XML file could not be loaded
   */
  public static Document loadFile(ClassLoader classloader,
      String filePath,
      boolean isValidating,
      boolean isNameSpaceAware) throws SAXException, IOException {
    // Same null-stream behaviour as the three-argument overload when the resource is missing.
    return loadFile(classloader.getResourceAsStream(filePath), isValidating,
        isNameSpaceAware);
  }

  /**
   * Loads a schema for an XML file.
   * 
   * @param path
   *          the name of the file to load; expected to be relative to the class
   *          loader of this class
   * @return a schema for the specified XML document
   * @throws SAXException
   *           if the XML grammar of the file was malformed
   */
  public static Schema loadSchema(String path)
      throws SAXException {
    InputStream stream = null;
    try {
      // Resolved through this class's loader, not the caller's.
      stream =
          XMLDocumentUtility.class.getClassLoader()
              .getResourceAsStream(path);
      return SchemaFactory
          .newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI)
          .newSchema(new StreamSource(stream));
    }
    finally {
      // Closed only after the schema has been built from the stream.
      ResourceUtil.quietClose(stream);
    }
  }

  /**
   * Saves the specified XML document to a local file.
   * 
   * @param document
   *          the DOM Document holding the XML document
   * @param filePath
   *          the local file where the document should be saved; it will overwrite any
   *          existing document specified by the filePath
   * @throws IOException
   *           if the file cannot be written
   */
  public static void save(Document document, String filePath)
      throws IOException {
    DOMReader domReader = new DOMReader();
    org.dom4j.Document dom4jDoc =
        domReader.read(document);

    // Files are always written pretty-printed with four-space indentation.
    OutputFormat format =
        createFormat(document.getXmlEncoding(), true);

    XMLWriter xmlWriter = null;
    try {
      // Replaces any existing file at that path.
      FileOutputStream fos = new FileOutputStream(new File(filePath));
      xmlWriter = new XMLWriter(fos, format);
      xmlWriter.write(dom4jDoc);
      // Flushed before the writer is closed in finally.
      xmlWriter.flush();
    }
    finally {
      ResourceUtil.quietClose(xmlWriter);
    }
  }

  /**
   * Generate an xml which is formatted and pretty like other IDE's do.
   * 
   * @param xmlContent
   *          the xml string to make it pretty
   * @return the xml string formatted pretty
   */
  public static String pretty(String xmlContent) {
    return pretty(xmlContent, false);
  }

  /**
   * Generate an xml which is formatted and pretty like other IDE's do. There has a
   * <code>suppressDeclaration</code> parameter added, to let us control whether we
   * want to include declaration in generating xml annotation.
   * 
   * @param xmlContent
   *          the xml string to make it pretty
   * @param suppressDeclaration
   *          a flag whether we want to include <code>declaration</code>
   * @return the xml string formatted pretty
   */
  public static String pretty(String xmlContent, boolean suppressDeclaration) {
    // Null, empty and whitespace-only input is returned unchanged.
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
    }
    catch (Exception ex) {
      // On failure the whole input is logged, and it is then returned unchanged.
      LOGGER.warn("Failed to load/parse the XML.\n" + xmlContent, ex);
    }
    return prettyXml;
  }

  /**
   * Parses the given text into a dom4j document without resolving external entities.
   * 
   * @param text
   *          the xml string
   * @return the dom4j document
   */
  private static org.dom4j.Document parseDom4jText(String text) throws Exception {
    SAXReader reader = new SAXReader();
    // An unsupported feature throws here, and pretty() then returns its input unchanged.
    reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
    reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    // Every external DTD or entity reference resolves to empty content, so nothing is read from
    // files or the network.
    reader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
    org.dom4j.Document doc = reader.read(new InputSource(new StringReader(text)));
    // Without a declared encoding, the pretty output declares UTF-8.
    if (doc.getXMLEncoding() == null) {
      doc.setXMLEncoding("UTF-8");
    }
    return doc;
  }
}
