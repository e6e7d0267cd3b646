/*
 * Singleton that boots the Java Plugin Framework and then runs activator classes listed as
 * activator elements in XML, read either from a default classpath resource or from a given file.
 * start boots the framework once, then loads each listed class, creates an instance and
 * reflectively calls its public no-argument start in document order; the first failure aborts with
 * a RuntimeException. stop reads the same list, reverses it, calls each class's stop while only
 * logging failures, and finally shuts down the plugin manager obtained during start. Every start
 * and stop call makes a fresh instance of each activator class.
 */
package com.sysavio.watchpoint.boot;

import com.sysavio.workflow.util.XMLDocumentUtility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.boot.Application;
import org.java.plugin.boot.Boot;
import org.java.plugin.boot.BootErrorHandler;
import org.java.plugin.util.ExtendedProperties;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Platform
{
	/**
	 * Assigned only in startBaseSystem, so it is null until a start has booted the framework; stop
	 * ends by shutting it down and so expects start to have run.
	 */
	private PluginManager pluginmanager;
	private static final Platform platform = new Platform();
	/**
	 * The leading slash makes Class.getResourceAsStream resolve this from the root of the
	 * classpath rather than this class's package.
	 */
	private static final String JPF_BOOT_FILE = "/jpf.properties";
	private static final Logger logger = org.apache.log4j.Logger.getLogger(Platform.class);

	private Platform()
	{

	}

	public static Platform getPlatform()
	{
		return platform;
	}

	public PluginManager getPluginManager()
	{
		return pluginmanager;
	}

	public void start()
	{
		Document document = readDefaultConfiguration();
		List<Activator> activators = getActivators(document);

		start(activators);
	}

	public void start(String configuration)
	{
		Document document = readConfiguration(new File(configuration));
		List<Activator> activators = getActivators(document);

		start(activators);
	}

	public void stop()
	{
		Document document = readDefaultConfiguration();
		List<Activator> activators = getActivators(document);
		// Reversing gives shutdown the opposite order of startup, e.g. activators A, B, C are
		// stopped as C, B, A.
		Collections.reverse(activators);

		stop(activators);
	}

	public void stop(String configuration)
	{
		Document document = readConfiguration(new File(configuration));
		List<Activator> activators = getActivators(document);
		Collections.reverse(activators);

		stop(activators);
	}

	/*
	 * Actually perform the defined startup
	 */
	private void start(Collection<Activator> activators)
	{
		String product = ProductInfo.getInstance().getVersionedProductName();
		logger.info(product + " starting...");

		// The framework is booted before any activator runs, so getPluginManager already returns
		// the manager while activators start.
		startBaseSystem();

		for (Activator activator : activators)
		{
			logger.debug("Class name " + activator.className);

			try
			{
				start(activator);
			}
			catch (Exception e)
			{
				logger.warn("Activator for " + activator.bundle + " had problems, aborting...", e);
				// Rethrowing ends the loop: activators after the failing one are never started,
				// and those already started are not stopped.
				throw new RuntimeException("Activator for " + activator.bundle + " had problems, aborting...", e);
			}
		}

		logger.info(product + " started");
	}

	private void stop(Collection<Activator> activators)
	{
		for (Activator activator : activators)
		{
			logger.debug("Class name " + activator.className);

			try
			{
				stop(activator);
			}
			catch (Exception e)
			{
				// The failure is only logged so the remaining activators still stop and the plugin
				// manager shutdown below still runs.
				logger.warn("Activator for " + activator.bundle + " had problems", e);
			}
		}

		pluginmanager.shutdown();

		String product = ProductInfo.getInstance().getVersionedProductName();
		logger.info(product + " stopped");
	}

	private void startBaseSystem()
	{
		logger.debug("Initializing the Java Plugin Framework...");

		// Load our boot up properties
		ExtendedProperties properties = initializePluginProperties();
		// The same mode value goes into the properties and into the Boot.boot call below.
		final String MODE = "shell";
		properties.setProperty("jpf.boot.mode", MODE);
		BootErrorHandler errorHandler = new LogBootErrorHandler();

		// JPF requires an applicationRoot property to resolve the paths in the PluginLocation
		// protocol. This should be set to the current running directory.
		try
		{
			// A value already supplied by a system property or the boot file is kept; otherwise
			// the canonical working directory is used, e.g. /opt/app when the JVM was launched
			// there.
			if (properties.getProperty("applicationRoot") == null)
			{
				String applicationRoot = new File(".").getCanonicalPath();
				properties.put("applicationRoot", applicationRoot);
			}
		}
		catch (IOException ioe)
		{
			final String msg = "Failed to get the Application Root required by the Plugin Framework.";
			// The error is only logged, so booting continues without an applicationRoot property.
			logger.warn(msg, ioe);
		}

		try
		{
			// Start JPF
			Application pluginApp = Boot.boot(properties, false, MODE, errorHandler, new String[0]);
			pluginmanager = PluginManager.lookup(pluginApp);
		}
		catch (Exception ex)
		{
			// The handler only logs, so the wrap-and-throw below is what actually stops startup.
			errorHandler.handleFatalError("Failed to initialize the Java Plugin Framework.", ex);

			throw new RuntimeException("Failed to initialize the Plugin Manager.", ex);
		}

		logger.info("Successfully initialized the Java Plugin Framework.");
	}

	private ExtendedProperties initializePluginProperties()
	{
		// Starts from the JVM system properties, with entries from the boot file loaded on top of
		// them.
		final ExtendedProperties properties = new ExtendedProperties(System.getProperties());

		try
		{
			final InputStream strm = getClass().getResourceAsStream(JPF_BOOT_FILE);
			try
			{
				properties.load(strm);
			}
			finally
			{
				// Closing in finally releases the stream even when load throws.
				strm.close();
			}
		}
		catch (IOException ioe)
		{
			final String msg = "Failed to load the JPF boot configuration file: " + JPF_BOOT_FILE + ".";
			throw new RuntimeException(msg, ioe);
		}
		
		return properties;
	}

	private void start(Activator activator) throws Exception
	{
		// The class is loaded through Platform's own class loader and needs an accessible
		// no-argument constructor.
		Object instance = getClass().getClassLoader().loadClass(activator.className).newInstance();
		// getMethod finds only a public method named start that takes no parameters; anything the
		// method throws arrives wrapped in an InvocationTargetException.
		Method method = instance.getClass().getMethod("start");
		method.invoke(instance);
	}

	private void stop(Activator activator) throws Exception
	{
		Object instance = getClass().getClassLoader().loadClass(activator.className).newInstance();
		Method method = instance.getClass().getMethod("stop");
		method.invoke(instance);
	}

	private List<Activator> getActivators(Document document)
	{
		List<Activator> activators = new ArrayList<Activator>();

		try
		{
			// xpath of class file names and their corresponding jar file name that contains the class
			XPath xpath = XPathFactory.newInstance().newXPath();
			// The descendant path matches activator elements at any depth, returned in document
			// order, which becomes the startup order.
			NodeList nodes = (NodeList) xpath.evaluate("//activator", document, XPathConstants.NODESET);
			
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				// A missing class or bundle attribute makes getNamedItem return null; the
				// resulting exception is wrapped below, so one bad element fails the whole read.
				String className = node.getAttributes().getNamedItem("class").getTextContent();
				String bundle = node.getAttributes().getNamedItem("bundle").getTextContent();
				
				Activator activator = new Activator(bundle, className);
				activators.add(activator);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to read activator configuration", e);
		}

		return activators;
	}

	private Document readConfiguration(File file)
	{
		Document document = null;

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the configuration file
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Any parse or I/O failure is rethrown with the file's absolute path in the message.
			document = builder.parse(file);
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to read activator configuration: " + file.getAbsolutePath(), e);
		}

		return document;
	}

	private Document readDefaultConfiguration()
	{
		Document document = null;

		try
		{
			// The path has no leading slash and is handed as-is to the utility that opens it.
			document = XMLDocumentUtility.loadFile("com/sysavio/watchpoint/boot/activator.xml");
		}
		catch (Exception e)
		{
			throw new RuntimeException("Failed to read default activator configuration", e);
		}

		return document;
	}

	/* Activator class and the bundle it belongs to */
	private class Activator
	{
		/**
		 * bundle is used only in log and error messages; className is what gets loaded and
		 * instantiated.
		 */
		String bundle;
		String className;

		public Activator(String bundle, String className)
		{
			this.bundle = bundle;
			this.className = className;
		}
	}
}
