/*
 * Creates jBPM action objects from a text configuration. instantiate makes the object, then wraps
 * the configuration in an action root element and parses it with dom4j. It sets one field for each
 * child element through the inherited setPropertyValue. Parsing uses one Xerces SAX parser per
 * thread, which is reset before each use so it can be reused across calls.
 */
package com.sysavio.workflow.core.graph.exe;

import java.io.StringReader;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jbpm.JbpmException;
import org.jbpm.instantiation.FieldInstantiator;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FieldConfigInstantiator extends FieldInstantiator 
{
	private final static Logger LOGGER = Logger.getLogger(FieldConfigInstantiator.class);
	/**
	 * Gives each thread its own parser instead of sharing one; getXmlReader relies on the value
	 * being a SAXParser.
	 */
	private final static ThreadLocal<XMLReader> READER = new ThreadLocal<XMLReader>(){
        protected XMLReader initialValue() {
            return new SAXParser();
        }
    };
    
    @SuppressWarnings("unchecked")
	public Object instantiate(Class clazz, String configuration) 
	{
    	Object instance = newInstance(clazz);

		// A null or empty configuration returns the new instance with its fields left at their
		// defaults.
		if(configuration != null && !"".equals(configuration)) 
		{
			List<Element>fields = parseConfiguration(configuration).elements();
			for(Element field : fields) 
			{
				// The element name selects the field, and the whole element is passed as the
				// source of its value.
				setPropertyValue(clazz, instance, field.getName(), field);
			}
		}
    	return instance;
    }

    /*
     * Configuration is set by jBPM as a dom4j Element. Retrieve this element
     * re-assemble string into a document. Essentially we want to construct a 
     * document of text strings that looks like this:
     * 
     *  <action>
     *   <property1>value</property1>
     *   <property2>value</property2>
     *   </action> 
     */
    public Element parseConfiguration(String configuration)
	{
    	Element root = null;

		try 
		{
			// The wrapper gives the text a single root, so sibling elements such as
			// "<a>1</a><b>2</b>" parse as one well-formed document.
			root = parseText("<action>" + configuration + "</action>")
				.getRootElement();
		}
		catch (Exception exception) 
		{
			LOGGER.error(new StringBuilder("couldn't parse bean configuration : ").append(
					configuration).toString(), exception);
			// Any parse failure is logged with the raw configuration and rethrown, so this method
			// never returns null.
			throw new JbpmException(exception);
		}
		return root;

	}

    private Document parseText(String text) throws DocumentException, SAXException 
    {
    	 Document result = null;
         
         SAXReader reader = new SAXReader();
         InputSource source = new InputSource(new StringReader(text));
         reader.setXMLReader(getXmlReader());
         result = reader.read(source);
         return result;
    }

    private XMLReader getXmlReader() throws SAXException 
    {
    	XMLReader reader = READER.get();
		SAXParser parser = (SAXParser)reader;
    	//re-use reader
    	parser.reset();
    	return reader;
    }
}
