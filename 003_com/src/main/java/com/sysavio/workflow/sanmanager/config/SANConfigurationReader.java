package com.sysavio.workflow.sanmanager.config;

import com.sysavio.workflow.sanmanager.entities.DriveCapacityUnit;
import com.sysavio.workflow.sanmanager.entities.SANConfiguration;
import com.sysavio.workflow.sanmanager.entities.SANDrive;
import com.sysavio.workflow.util.ApplicationProperties;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Static reader that takes the service URL from the application properties and the drives from a
 * classpath XML file. The file is validated only if the schema loaded.
 */
public class SANConfigurationReader {

  /**
   * The leading slash resolves from the classpath root. The schema name below has no slash, so it
   * resolves relative to this class's package.
   */
  private static final String DRIVE_CONFIG_FILE = "/sanconfiguration.xml";
  
  private static final String DRIVE_CONFIG_SCHEMA_FILE = "sanconfiguration.xsd";
  /**
   * The drive list is looked up in this namespace only; a document in another namespace has no
   * drive list.
   */
  private static final String DRIVE_CONFIG_NAMESPACE = "http://www.tandergtv.com/workflow/"
    + "sanmanager/sanconfiguration";
  
  private static final Logger logger = Logger.getLogger(SANConfigurationReader.class);
  /**
   * Built once at class load, so a schema failure is logged once and every later read goes
   * unvalidated.
   */
  private static final DocumentBuilderFactory DOM_FACTORY = initializeDOMFactory();
  
  /**
   * Read the SAN Drive configuration.
   * @return the SANConfiguration that was read.
   * @throws SANConfigurationException Thrown if the configuration cannot be read.
   */
  public static SANConfiguration readConfiguration() throws SANConfigurationException {
    
    SANConfiguration configuration = new SANConfiguration();
    
    // Store the URL of the Webservice that can be used for monitoring managing the drives.
    // Get it from the Application Properties.
    Class c = SANConfigurationReader.class;
    try {
      ApplicationProperties properties = ApplicationProperties.getInstance();
      String url = properties.getProperty("SANManager.ServiceURL");
      if (url == null || url.trim().length() == 0) {
        String msg = "No webservice URL specified in the application properties "
                     + "for the SAN Configuration.";
        throw new SANConfigurationException(msg);
      }
      
      // Verify that the URL is valid.
      new URL(url);
      
      // Set only after the URL parses, so a blank or malformed value never reaches the
      // configuration.
      configuration.setServiceURL(url);
      
    } catch (SANConfigurationException se) {
      // Rethrown as-is so the generic handler below does not rewrap it with another message.
      throw se;
    } catch (MalformedURLException mue) {
      String msg = "The webservice URL specified in the application properties "
                   + "for the SAN Configuration is invalid.";
      throw new SANConfigurationException(msg, mue);
      
    } catch (Exception ex) {
      String msg = "Failed to read the WebService URL required by the SAN Configuration "
                   + "to fetch Drive information.";
      throw new SANConfigurationException(msg, ex);
    }
    
    try {

      // Null when the resource is absent. parse then rejects the null stream, and the last handler
      // reports it.
      InputStream configStream = c.getResourceAsStream(DRIVE_CONFIG_FILE);
      
      // Create the document builder to parse the XML document and load the document.
      // Validation is done internally.
      Document configDoc;
      try {
        DocumentBuilder domBuilder = DOM_FACTORY.newDocumentBuilder();
        domBuilder.setErrorHandler(new DefaultHandler() {
          @Override
          public void error(SAXParseException e) throws SAXException {
            throw e;
          }
        });
        configDoc = domBuilder.parse(configStream);
      } finally {
        if (configStream != null) {
          configStream.close();
        }
      }
      
      // Get the Drive List element.
      NodeList childNodes = configDoc.getElementsByTagNameNS(DRIVE_CONFIG_NAMESPACE,
                                                       SANConfigurationConstants.DRIVE_LIST_ELEMENT);
      // Only the first drive list is used. If there is none, item(0) is null and the next call
      // fails inside the generic handler.
      Element driveListElement = (Element) childNodes.item(0);
          
      // Matches by tag name at any depth under the list, in document order, which becomes the
      // drive order.
      childNodes = 
        driveListElement.getElementsByTagName(SANConfigurationConstants.DRIVE_ELEMENT);
      
      // Parse each drive element and add it to the configuration.
      List<SANDrive> driveList = new ArrayList<SANDrive>();
      for (int index = 0; index < childNodes.getLength(); ++index) {
      
        driveList.add(parseDrive((Element) childNodes.item(index)));
      }
      
      configuration.setDrives(driveList);
      
    } catch (ParserConfigurationException ex) {
      String msg = "Failed to create the DocumentBuilder to parse the Drive Configuration File.";
      throw new SANConfigurationException(msg, ex);
      
    } catch (SAXException ex) {
      String msg = "Failed to load the Drive Configuration File or Schema, "
                   + "the XML configuration is not valid.";
      throw new SANConfigurationException(msg, ex);
      
    } catch (IOException ex) {
      String msg = "Failed to read the Drive Configuration File or Schema.";
      throw new SANConfigurationException(msg, ex);
    } catch (Exception ex) {
      String msg = "Failed to parse the Drive Configuration File.";
      throw new SANConfigurationException(msg, ex);
    }
    
    return configuration;
  }

  // Create and parse a Drive element to a SANDrive instance.
  private static SANDrive parseDrive(Element driveElement) {
    
    SANDrive drive = new SANDrive();
    
    // Set the ID and Name.
    String value = driveElement.getAttribute(SANConfigurationConstants.DRIVE_ID_ATTRIBUTE);
    // getAttribute returns an empty string for a missing attribute, so a drive without an id fails
    // parseLong and aborts the whole read.
    long id = Long.parseLong(value);
    drive.setId(id);
    
    value = driveElement.getAttribute(SANConfigurationConstants.DRIVE_NAME_ATTRIBUTE);
    drive.setName(value);
    
    // Get the mount point.
    Element element = getChildElement(driveElement, SANConfigurationConstants.PATH_ELEMENT);
    // getChildElement returns null for a missing child, so every child element read here is
    // required.
    drive.setPath(element.getTextContent());
    
    // Get the storage capacity and the corresponding unit. This must be done before parsing
    // the Warning and Error thresholds as the capacity needs to be set before setting the
    // thresholds.
    element = getChildElement(driveElement, SANConfigurationConstants.STORAGE_CAPACITY_ELEMENT);
    value = element.getAttribute(SANConfigurationConstants.STORAGE_CAPACITY_UNIT_ATTRIBUTE);
    // Null for an unrecognised unit, and the null is passed on unchanged to both setters below.
    DriveCapacityUnit unit = parseCapacityUnit(value);
    // For a unit of "GB" and text "1.5", this passes 1.5 and GIGABYTE.
    drive.setCapacity(Double.parseDouble(element.getTextContent()), unit);
    drive.setDisplayUnit(unit);
    
    // Get the warning and error thresholds.
    element = getChildElement(driveElement, SANConfigurationConstants.WARNING_THRESHOLD_ELEMENT);
    // Thresholds must be whole numbers; text such as "80.5" throws NumberFormatException.
    int threshold = Integer.parseInt(element.getTextContent());
    drive.setWarningThreshold(threshold);
    
    element = getChildElement(driveElement, SANConfigurationConstants.ERROR_THRESHOLD_ELEMENT);
    threshold = Integer.parseInt(element.getTextContent());
    drive.setErrorThreshold(threshold);
    
    return drive;
  }
  
  // Parse the DriveCapacityUnit from one of the values defined in the schema.
  // Null will be returned if the unit is not one of the defined values.
  private static DriveCapacityUnit parseCapacityUnit(String value) {
    
    DriveCapacityUnit unit = null;
    
    // Check for null.
    if (value == null) {
      return unit;
    }
    
    // Trimmed so surrounding whitespace in the XML still matches. Case still matters, so "gb"
    // gives null.
    value = value.trim();
    
    if (value.equals(SANConfigurationConstants.BYTE_UNIT_VALUE)) {
      unit = DriveCapacityUnit.BYTE;
    } else if (value.equals(SANConfigurationConstants.KILOBYTE_UNIT_VALUE)) {
      unit = DriveCapacityUnit.KILOBYTE;
    } else if (value.equals(SANConfigurationConstants.MEGABYTE_UNIT_VALUE)) {
      unit = DriveCapacityUnit.MEGABYTE;
    } else if (value.equals(SANConfigurationConstants.GIGABYTE_UNIT_VALUE)) {
      unit = DriveCapacityUnit.GIGABYTE;
    } else if (value.equals(SANConfigurationConstants.TERABYTE_UNIT_VALUE)) {
      unit = DriveCapacityUnit.TERABYTE;
    }
    
    return unit;
  }
  
  // Get the first child element with the specified tag name or null if it does not exist.
  private static Element getChildElement(Element element, String childElementName) {
    // Searches all descendants, not only direct children, so the first same-named element in
    // document order wins.
    NodeList list = element.getElementsByTagName(childElementName);
    return (Element) list.item(0);
  }
  
  // Initialize the DocumentBuilderFactory for parsing the configuration file.
  private static DocumentBuilderFactory initializeDOMFactory() {
    
    DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
    // Needed for getElementsByTagNameNS in readConfiguration to match namespaced elements.
    domFactory.setNamespaceAware(true);
    
    try {
      
      // Set the schema to be used for validating the XML configuration.
      SchemaFactory schemaFactory = 
        SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      
      InputStream schemaStream = 
        SANConfigurationReader.class.getResourceAsStream(DRIVE_CONFIG_SCHEMA_FILE);
      Source schemaFile = new StreamSource(schemaStream);
      Schema schema = schemaFactory.newSchema(schemaFile);
      domFactory.setSchema(schema);
      
    } catch (SAXException ex) {
      logger.warn("Failed to load the XML Schema for the Drive Configuration, "
                  + "will not validate the Drive Configuration XML document.", ex);
    }
    
    return domFactory;
    
  }
  
  
}
