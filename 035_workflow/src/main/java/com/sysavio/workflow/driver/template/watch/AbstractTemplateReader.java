/*
 * Reads a workflow template from a stream supplied by a subclass and returns the parsed
 * WorkflowTemplate. read() opens the stream through getInputStream and wraps it in an
 * ExtendedJpdlXmlReader. It then attaches each parser extension that getReaderExtensions manages
 * to load from the "parser" extension point of the "com.sysavio.workflow" plugin, and parses.
 * Failures come out as TemplateReaderException, and the reader is closed whether parsing succeeds
 * or not.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.driver.template.ExtendedJpdlXmlReader;
import com.sysavio.workflow.driver.template.ITemplateReader;
import com.sysavio.workflow.driver.template.TemplateReaderException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * This class reads template files and returns a {@link WorkflowTemplate} object
 */
public abstract class AbstractTemplateReader implements ITemplateReader {

    /**
     * Set once by the constructor and never null; subclasses open it in getInputStream.
     */
    protected File file;
    
    private static final String PLUGIN = "com.sysavio.workflow";
    
    private static final String EXTENSION_POINT = "parser";
    
    private static final Logger LOGGER = Logger.getLogger(AbstractTemplateReader.class);
    
    /**
     * Instantiates a new file reader.
     *
     * @param file the file
     */
    protected AbstractTemplateReader(File file) {
        // Rejects a missing file when the reader is built, not later when read() runs.
        if (file == null) {
            throw new NullPointerException();
        }
        this.file = file; 
    }
    
    /**
     * Returns an input stream that represents the template workflow definition.
     *
     * @return the input stream
     * @throws IOException Signals that an I/O exception has occurred.
     */
    protected abstract InputStream getInputStream() throws IOException;

    /**
     * Builds a new list on every call, so each read() creates fresh extension instances. An
     * extension that fails to load is logged and skipped, so the result may be empty.
     */
    protected Collection<ExtendedJpdlXmlReader> getReaderExtensions() {
        Collection<ExtendedJpdlXmlReader> extensions = new ArrayList<ExtendedJpdlXmlReader>();
        PluginManager pm = Platform.getPlatform().getPluginManager();
        PluginRegistry registry = pm.getRegistry();
        
        try {
            // An IllegalArgumentException from this block is caught below and ends the loop,
            // returning whatever was collected so far.
            ExtensionPoint ep = registry.getExtensionPoint(PLUGIN, EXTENSION_POINT);
            for (Extension e : ep.getAvailableExtensions()) {
                try {
                    ExtendedJpdlXmlReader reader = loadParser(pm, e);
                    LOGGER.info("Created parser " + reader.getClass().getName());
                    extensions.add(reader);
                }
                catch (Exception ex) {
                    LOGGER.warn("Cannot load parser extension " +
                            e.getDeclaringPluginDescriptor().getId(), ex);  
                }
            }
        }
        catch (IllegalArgumentException e) {
            LOGGER.warn("Old com.sysavio.workflow plugin.xml, please update");
        }
        return extensions;
    }

    /**
     * Activates the declaring plugin before asking for its class loader, so the class named by the
     * extension's "class" parameter resolves on that plugin's classpath. It needs a no-argument
     * constructor and must be an ExtendedJpdlXmlReader, or the exception goes to
     * getReaderExtensions, which skips it.
     */
    protected ExtendedJpdlXmlReader loadParser(PluginManager pm, Extension e) throws Exception {
        PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
        pm.activatePlugin(plugin.getId());
        ClassLoader loader = pm.getPluginClassLoader(plugin);
        Class<?> clazz =
                loader.loadClass(e.getParameter("class").valueAsString());
        return (ExtendedJpdlXmlReader)clazz.newInstance();
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.ITemplateReader#read()
     */
    public WorkflowTemplate read() {
        WorkflowTemplate template = null;
        InputStream is;
        ExtendedJpdlXmlReader reader = null;
        try {
            is = getInputStream();
            // Extensions are added before readProcessDefinition so they take part in parsing.
            reader = new ExtendedJpdlXmlReader(is);
            for (ExtendedJpdlXmlReader extension : getReaderExtensions()) {
                reader.addExtension(extension);
            }
            template = (WorkflowTemplate) reader.readProcessDefinition();
        } catch (TemplateReaderException e) {
            throw e;
        } catch (IOException e) {
            throw new TemplateReaderException("Template file does not exist", e);
        }
        catch (Exception e) {
            throw new TemplateReaderException("Failed to read template ", e);
        } finally {
           // Errors while closing are ignored, so they cannot replace the parsed result or the
           // exception already thrown.
           if (reader!=null) {
               try {
                reader.close();
            } catch (IOException e) {}
           }
           
        }
        return template;
    }

}
