/*
 * Starts and stops activator classes listed in an XML configuration, read from a fixed default
 * path or from a file path the caller gives. Start brings up the JPF plugin manager and then runs
 * each activator's start in document order. Stop runs each activator's stop in reverse order and
 * then shuts JPF down. Each activator is loaded by class name and called through reflection, so it
 * needs a public no-argument constructor and public no-argument start and stop methods.
 */
package com.sysavio.workflow.core.lifecycle;

import com.sysavio.workflow.message.util.XMLDocumentUtility;
import com.sysavio.workflow.util.jpf.JPF;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class Platform {
	private static final Platform INSTANCE = new Platform();
	/**
	 * Set by each start call and read by stop when shutting JPF down; it stays null until start
	 * has run.
	 */
	private PluginManager pluginmanager;
	private static final Logger LOGGER = Logger.getLogger (Platform.class);

	private Platform ()
	{
	}

	public static Platform getPlatform () {
		return INSTANCE;
	}

	public PluginManager getPluginManager (){
		return pluginmanager;
	}

	public void start () {
		Document document = readDefaultConfiguration ();
		List<Activator> activators = getActivators (document);
		start (activators);
	}

	public void start (String configuration) {
		Document document = readConfiguration (new File (configuration));
		List<Activator> activators = getActivators (document);
		start (activators);
	}

	public void stop () {
		Document document = readDefaultConfiguration ();
		List<Activator> activators = getActivators (document);
		// Reversing makes shutdown run opposite to startup: with a configuration listing A then B,
		// B is stopped before A.
		Collections.reverse (activators);
		stop (activators);
	}

	public void stop (String configuration) {
		Document document = readConfiguration (new File (configuration));
		List<Activator> activators = getActivators (document);
		Collections.reverse (activators);
		stop (activators);
	}

	private void start (Collection<Activator> activators) {
		LOGGER.info ("Starting...");
		// JPF is started before any activator runs, so activators can already reach the plugin
		// manager through getPluginManager.
		pluginmanager = JPF.start ();
		for (Activator activator : activators)
		{
			LOGGER.debug ("Class name " + activator.className);
			try {
				start (activator);
			} catch (Exception e) {
				// The first failing activator ends startup with a RuntimeException naming its
				// bundle, and later activators in the list are not run.
				throw new RuntimeException("Activator for " + activator.bundle + " had problems, aborting...", e);
			}
		}
		LOGGER.info ("Started");
	}

	private void stop (Collection<Activator> activators) {
		for (Activator activator : activators)
		{
			LOGGER.debug ("Class name " + activator.className);
			try {
				stop (activator);
			} catch (Exception e) {
				// A failing stop is only logged, so the remaining activators and the JPF shutdown
				// still run.
				LOGGER.warn ("Activator for " + activator.bundle + " had problems", e);
			}
		}
		JPF.stop (getPluginManager ());
		LOGGER.info ("Stopped");
	}

	private void start (Activator activator) throws Exception {
       	// A new instance is created on every call, so the object whose stop runs is not the one
       	// whose start ran, and activators cannot carry state between the two in instance fields.
       	Object instance = getClass ().getClassLoader ().loadClass (activator.className).newInstance ();
        Method method = instance.getClass ().getMethod ("start");
        method.invoke (instance);
	}

	private void stop (Activator activator) throws Exception {
       	Object instance = getClass ().getClassLoader ().loadClass (activator.className).newInstance ();
        Method method = instance.getClass ().getMethod ("stop");
        method.invoke (instance);
	}

	private List<Activator> getActivators (Document document) {
		List<Activator> activators = new ArrayList<Activator> ();
    	// Get all instances of the activator nodes in the configuration so that we can
    	// read the plugin/classname and instantiate an instance
		try
		{
			XPath xpath  = XPathFactory.newInstance ().newXPath ();
	    	// The //activator expression matches activator elements at any depth in document
	    	// order, and that order becomes the start order.
	    	NodeList nodes = (NodeList) xpath.evaluate ("//activator", document, XPathConstants.NODESET);
	    	for (int i = 0; i < nodes.getLength (); i++)
	    	{
	    		Node node = nodes.item (i);
	    		// If an element lacks a class or bundle attribute, getNamedItem returns null, and
	    		// the resulting exception is rethrown as a configuration failure.
	    		String className = node.getAttributes ().getNamedItem ("class").getTextContent ();
	    		String bundle = node.getAttributes ().getNamedItem ("bundle").getTextContent ();

	    		Activator activator = new Activator (bundle, className);
	    		activators.add (activator);
	    	}
		}
		catch (Exception e)
		{
			throw new RuntimeException ("Failed to read activator configuration", e);
		}
		return activators;
	}

	private Document readConfiguration (File file) {
		try
		{
			return XMLDocumentUtility.loadFile (file);
		}
		catch (Exception e)
		{
			throw new RuntimeException ("Failed to read activator configuration: " + file.getAbsolutePath(), e);
		}
	}

	private Document readDefaultConfiguration () {
		Document document = null;
		try
		{
			document = XMLDocumentUtility.loadFile ("com/sysavio/workflow/core/lifecycle/activator.xml");
		}
		catch (Exception e)
		{
			throw new RuntimeException ("Failed to read default activator configuration", e);
		}
		return document;
	}

	private class Activator
	{
		/**
		 * Used only to name the activator in log and error messages; className is what gets
		 * loaded.
		 */
		String bundle;
		String className;

		public Activator (String bundle, String className)
		{
			this.bundle = bundle;
			this.className = className;
		}
	}
}
