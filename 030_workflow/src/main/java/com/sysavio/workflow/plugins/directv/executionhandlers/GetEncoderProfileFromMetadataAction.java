/*
 * Reads the workflow's input media path, finds an XML metadata file in that media's folder, and
 * copies a format value into the process when the metadata marks the asset as a movie. execute
 * takes the folder from the path and picks the first listed entry whose name ends in "xml". It
 * parses that entry and scans the AMS nodes for an Asset_Class of "movie". On the first match,
 * getFormat uses getAttributeValue to read the Value attribute of the App_Data element named
 * format. The variable "format" is set only when that element exists; with no XML file or no movie
 * node, no variable is written.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.Path;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetEncoderProfileFromMetadataAction implements ActionHandler
{
    private static final long serialVersionUID = 1L;
    private static final String FORMAT_XPATH = "//App_Data[@Name='format']";
    private static final String APP_DATA_VALUE = "Value";
    
    private static final String ASSET_CLASS_XPATH = "//Asset/Asset/Metadata/AMS";
    private static final String ASSET_CLASS = "Asset_Class";
    private static final Logger logger = Logger.getLogger(GetEncoderProfileFromMetadataAction.class);

    @Override
    public void execute(ExecutionContext ec) throws Exception
    {
        // contentPath is the path for the media
        String contentPath = (String) ec.getVariable(Path.INPUT.toString());
        // Keeps everything before the last separator, so "/media/in/clip.mpg" gives "/media/in". A
        // path with no separator makes lastIndexOf return -1 and substring throw.
        String dirPath = contentPath.substring(0, contentPath.lastIndexOf(File.separator));
        logger.debug("contentPath=" + contentPath + ", dirPath=" + dirPath);
        
        // the metadata is the first xml file in the media's folder
        File dir = new File(dirPath);
        // listFiles returns null when the folder is not a directory or cannot be read, and its
        // order is not specified, so "first" means first in whatever order it returns.
        File[] files = dir.listFiles();
        String metadataPath = null;
        if(files != null){
            for(File f: files){
                // The match ignores case and has no dot, so "META.XML" matches, and so would a
                // name like "notesxml".
                if(f.getName().toLowerCase().endsWith("xml")){
                    metadataPath = f.getAbsolutePath();
                    logger.debug("Metadata file path = " + metadataPath);
                    break;
                }
            }
        }
        
        if(metadataPath != null){
            File metadataFile = new File(metadataPath);
            
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    		// Turns off external general and parameter entities, XInclude and entity-reference
    		// expansion before the builder is created; setFeature throws if the parser
    		// implementation does not support a feature.
    		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    		factory.setXIncludeAware(false);
    		factory.setExpandEntityReferences(false);
    		DocumentBuilder documentBuilder = factory.newDocumentBuilder();
    		Document document = documentBuilder.parse(metadataFile);
    		 
    		XPath xPath = XPathFactory.newInstance().newXPath();    		
    		NodeList nodes = (NodeList)xPath.evaluate(ASSET_CLASS_XPATH, document, XPathConstants.NODESET);
    		
    		// evaluate the AMS 1, 2, ...
    		for(int i=0; i<nodes.getLength(); i++){
    		    Node node = nodes.item(i);
    		    // The comparison is case-sensitive. An AMS node without an Asset_Class attribute
    		    // makes getNamedItem return null, and this line then throws.
    		    if(node.getAttributes().getNamedItem(ASSET_CLASS).getTextContent().equals("movie")){
    		        // found movie, stop here.
    		        String format = getFormat(document);
    		        if(format != null){
    		            ec.setVariable("format", format);
    		        }
    		        logger.debug("format=" + format);
    		        // Returns after the first movie node, so later AMS nodes are never examined.
    		        return;
    		    }
    		}
        }
    }
    
    private String getFormat(Document document) throws Exception
    {
        return getAttributeValue(FORMAT_XPATH, APP_DATA_VALUE, document);
    }
    
    /**
     * Evaluates to the first matching node in document order and returns null when none matches. A
     * matched node that lacks the attribute throws instead of returning null.
     */
    private String getAttributeValue(String expression, String attribute, Document document) throws Exception{
        XPath xPath = XPathFactory.newInstance().newXPath();
        Node node = (Node) xPath.evaluate(expression, document, XPathConstants.NODE);
        if(node != null){
            return node.getAttributes().getNamedItem(attribute).getTextContent();
        }else{
            return null;
        }
    }

}
