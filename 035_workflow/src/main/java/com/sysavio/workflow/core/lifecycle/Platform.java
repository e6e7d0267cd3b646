package com.sysavio.workflow.core.lifecycle;

import com.sysavio.workflow.util.XMLDocumentUtility;
import com.sysavio.workflow.util.jpf.JPF;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>All global framework operations should be registered here and invoked when the gateway is started and stopped.</p>
 *
 */
public final class Platform {
    /**
     * This is an eager singleton, created when the class is initialised.
     */
    private static final Platform INSTANCE = new Platform();

    private org.java.plugin.PluginManager pluginmanager;

    private static final Logger LOGGER = Logger.getLogger(Platform.class);

    /**
     * Invisible constructor
     */
    private Platform() {
    }

    /**
     * Statically retrieves the platform
     * 
     * @return The instance of this platform
     */
    public static Platform getPlatform() {
        return Platform.INSTANCE;
    }

    /**
     * Retrieves the plugin manager for this VM.
     * 
     * @return the plugin manager
     */
    public PluginManager getPluginManager() {
        return this.pluginmanager;
    }

    /**
     * Starts the platform
     */
    public void start() {
        Document document = this.readDefaultConfiguration();
        List<Activator> activators = this.getActivators(document);
        // Activators start in the order they appear in the configuration.
        this.start(activators);
    }

    /**
     * Starts the platform with a particular configuration file
     * 
     * @param configuration
     *            The path of the configuration file.
     */
    public void start(String configuration) {
        // The same file should be passed to stop(String) so that the same activators are stopped.
        Document document = this.readConfiguration(new File(configuration));
        List<Activator> activators = this.getActivators(document);
        this.start(activators);
    }

    /**
     * Stops the platform
     */
    public void stop() {
        // Stop rereads the configuration and creates new activator instances. State an activator
        // needs at stop time must therefore be reachable without the instance that was started.
        Document document = this.readDefaultConfiguration();
        List<Activator> activators = this.getActivators(document);
        // The list is reversed so activators stop in the opposite order to starting. An activator
        // started after another is stopped before it.
        Collections.reverse(activators);
        this.stop(activators);
    }

    /**
     * Stops the platform with a particular configuration file
     * 
     * @param configuration
     *            The path of the configuration file.
     */
    public void stop(String configuration) {
        Document document = this.readConfiguration(new File(configuration));
        List<Activator> activators = this.getActivators(document);
        Collections.reverse(activators);
        this.stop(activators);
    }

    /**
     * Worker method for starting all activators
     * 
     * @param activators
     *            All activators to start
     */
    private void start(Collection<Activator> activators) {
        LOGGER.info("Starting...");
        // The plugin manager is started before any activator, so activators can reach it through
        // getPluginManager.
        this.pluginmanager = JPF.start();
        for (Activator activator : activators) {
            LOGGER.debug("Class name " + activator.className);
            try {
                this.start(activator);
            } catch (Exception e) {
                // The first failing activator aborts the start. Activators started before it, and
                // the plugin manager, stay running.
                throw new RuntimeException("Activator for " + activator.bundle + " had problems, aborting...", e);
            }
        }
        LOGGER.info("Started");
    }

    /**
     * Worker method for stopping all activators
     * 
     * @param activators
     *            All activators to stop
     */
    private void stop(Collection<Activator> activators) {
        for (Activator activator : activators) {
            LOGGER.debug("Class name " + activator.className);
            try {
                this.stop(activator);
            } catch (Exception e) {
                // A failure is only logged, so the remaining activators and the plugin manager are
                // still stopped.
                LOGGER.warn("Activator for " + activator.bundle + " had problems", e);
            }
        }
        JPF.stop(this.getPluginManager());
        LOGGER.info("Stopped");
    }

    /**
     * Starts an activator by name. The activator is assumed to not require a
     * constructor parameter.
     * 
     * @param activator
     *            The class name of the activator
     * @throws Exception
     *             Reported problems
     */
    private void start(Activator activator) throws Exception {
        // Each activator needs a public no-argument constructor and a public no-argument start
        // method. It is loaded through Platform's own class loader.
        Object instance = this.getClass().getClassLoader().loadClass(activator.className).newInstance();
        Method method = instance.getClass().getMethod("start");
        method.invoke(instance);
    }

    /**
     * Stops an activator by name. The activator is assumed to not require a
     * constructor parameter.
     * 
     * @param activator
     *            The class name of the activator
     * @throws Exception
     *             Reported problems
     */
    private void stop(Activator activator) throws Exception {
        Object instance = this.getClass().getClassLoader().loadClass(activator.className).newInstance();
        // Stop uses the same rule: a public no-argument stop method on a freshly created instance.
        Method method = instance.getClass().getMethod("stop");
        method.invoke(instance);
    }

    /**
     * Converts the XML provided to a list of activators.
     * 
     * @param document
     *            The XML document
     * @return The list of activators or an empty list
     */
    private List<Activator> getActivators(Document document) {
        List<Activator> activators = new ArrayList<Activator>();
        try {
            XPath xpath = XPathFactory.newInstance().newXPath();
            // "//activator" matches elements at any depth, in document order, and that order
            // drives start and stop.
            NodeList nodes = (NodeList) xpath.evaluate("//activator", document, XPathConstants.NODESET);

            for (int i = 0; i < nodes.getLength(); i++) {
                Node node = nodes.item(i);

                // A missing class or bundle attribute causes a NullPointerException, which is
                // reported below as a configuration failure.
                String className = node.getAttributes().getNamedItem("class").getTextContent();
                String bundle = node.getAttributes().getNamedItem("bundle").getTextContent();
                Activator activator = new Activator(bundle, className);
                activators.add(activator);
            }
        } catch (Exception e) {
            throw new RuntimeException("Failed to read activator configuration", e);
        }
        return activators;
    }

    /**
     * Used for starting a platform with a different configuration
     * 
     * @param file
     *            The location holding the configuration file
     * @return The XML document supplied
     */
    private Document readConfiguration(File file) {
        Document document = null;
        try {
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        } catch (Exception e) {
            throw new RuntimeException("Failed to read activator configuration: " + file.getAbsolutePath(), e);
        }
        return document;
    }

    /**
     * Reads the default configuration file from within the jar
     * 
     * @return The XML document provided
     */
    private Document readDefaultConfiguration() {
        Document document = null;
        try {
            // This is a classpath resource path, resolved from within the jar.
            document = XMLDocumentUtility.loadFile("com/sysavio/workflow/core/lifecycle/activator.xml");
        } catch (Exception e) {
            throw new RuntimeException("Failed to read default activator configuration", e);
        }
        return document;
    }

    /**
     * Holds the bundle name and the class name of an activator.
     */
    private class Activator {
        /** Bundle name of the activator */
        String bundle;
        /** Class name of the activator */
        String className;

        /**
         * Constructor
         * 
         * @param bundle
         *            The bundle name
         * @param className
         *            The class name
         */
        public Activator(String bundle, String className) {
            this.bundle = bundle;
            this.className = className;
        }
    }

}
