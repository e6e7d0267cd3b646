package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.driver.template.ExtendedJpdlXmlReader;
import com.sysavio.workflow.driver.template.ITemplateReader;
import com.sysavio.workflow.driver.template.TemplateReaderException;
import com.sysavio.workflow.driver.template.coder.TemplateNodeIdGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;

/**
 * Generates the workflow template and gets updated xml used to create workflow
 * template
 */
public abstract class AbstractTemplateReader implements ITemplateReader {
	protected File file;
	protected static final String PLUGIN = "com.sysavio.workflow";
	protected static final String EXTENSION_POINT = "parser";
	private static final Logger LOGGER = Logger.getLogger(AbstractTemplateReader.class);

	// This method should be implemented in subclass to set the input stream.
	protected abstract InputStream getInputStream() throws IOException;

	/**
	 * this method will add all extensions available at the parser extension
	 * point of the workflow plugin
	 */
	protected Collection<ExtendedJpdlXmlReader> getReaderExtensions() {
		final Collection<ExtendedJpdlXmlReader> extensions = new ArrayList<ExtendedJpdlXmlReader>();
		final PluginManager pm = Platform.getPlatform().getPluginManager();
		final PluginRegistry registry = pm.getRegistry();
		try {
			// An IllegalArgumentException here is taken to mean a plugin descriptor without the
			// parser extension point. The result is then empty and templates are read with no
			// extensions.
			final ExtensionPoint ep = registry.getExtensionPoint(PLUGIN, EXTENSION_POINT);
			for (final Extension e : ep.getAvailableExtensions()) {
				// Each extension loads on its own, so one failing parser is logged and skipped
				// while the rest are still added.
				try {
					final ExtendedJpdlXmlReader reader = loadParser(pm, e);
					LOGGER.debug("Created parser " + reader.getClass().getName());
					extensions.add(reader);
				} catch (final Exception e1) {
					LOGGER.warn("Cannot load parser extension " + e.getDeclaringPluginDescriptor().getId(), e1);
				}
			}
		} catch (final IllegalArgumentException e) {
			LOGGER.warn("Old com.sysavio.workflow plugin.xml, please update", e);
		}
		return extensions;
	}

	/**
	 * this method loads the ExtendedJpdlXmlReader (parser) defined in
	 * Extension e. The general parameter 'class' defines the class to build and
	 * the Plugin ClassLoader is used
	 * 
	 * @param pm
	 * @param e
	 * @return
	 * @throws Exception
	 */
	protected ExtendedJpdlXmlReader loadParser(final PluginManager pm, final Extension e) throws Exception {
		final PluginDescriptor plugin = e.getDeclaringPluginDescriptor();
		// The declaring plugin is activated before its class loader is used. Its "class" parameter
		// must name an ExtendedJpdlXmlReader with a no-argument constructor, or the cast or
		// instantiation throws.
		pm.activatePlugin(plugin.getId());
		final ClassLoader loader = pm.getPluginClassLoader(plugin);
		final Class<?> clazz = loader.loadClass(e.getParameter("class").valueAsString());
		return (ExtendedJpdlXmlReader) clazz.newInstance();
	}

	@Override
	public WorkflowTemplate read() {
		WorkflowTemplate template = null;
		ExtendedJpdlXmlReader reader = null;
		try {
			InputStream is = getInputStream();
			reader = createJPDLReader(is);
			// Extensions are looked up and instantiated again on every read, so parsers are not
			// shared between templates.
			for (ExtendedJpdlXmlReader extension : getReaderExtensions()) {
				reader.addExtension(extension);
			}
			template = (WorkflowTemplate) reader.readProcessDefinition();
			// Node ids are assigned only after the whole definition has parsed.
			generateNodeId(template);
		} catch (TemplateReaderException e) {
			throw e;
		} catch (IOException e) {
			throw new TemplateReaderException("Template file does not exist", e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TemplateReaderException("Failed to read template ", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ignored) {

				}
			}
		}
		return template;
	}

	/**
	 * Create JPDL Reader.
	 */
	protected ExtendedJpdlXmlReader createJPDLReader(InputStream is) {
		return new ExtendedJpdlXmlReader(is);
	}

	/**
	 * Gets updated xml used to create template.
	 **/
	@Override
	public String getXmlContent() throws IOException {
		// This opens a fresh stream, independent of read(), and decodes it with the platform
		// default charset.
		InputStream is = getInputStream();
		try {
			return IOUtils.toString(is);
		} finally {
			IOUtils.closeQuietly(is);
		}
	}

	protected void generateNodeId(WorkflowTemplate template) {
		template.greedyBreadthFirstTraversal(new TemplateNodeIdGenerator());
	}
}
