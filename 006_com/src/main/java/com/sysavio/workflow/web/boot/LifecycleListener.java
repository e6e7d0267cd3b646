/*
 * Servlet context listener that starts and stops the workflow platform with the web application.
 * On startup it checks the license expiry, starts the platform, registers a credentials manager
 * and fills RequestURLMap from the action elements returned by AuthXMLParser. On shutdown it stops
 * and unregisters that manager before stopping the platform. The manager is built from the first
 * extension at the UI plugin's credentials extension point, or is a DefaultCredentialsManager when
 * none loads, and either one reads a temporary copy of the bundled auth.xml. The platform must
 * start first, because the plugin manager is taken from it.
 */
package com.sysavio.workflow.web.boot;

import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.util.license.LicenseManager;
import com.sysavio.workflow.web.util.AuthXMLParser;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LifecycleListener implements ServletContextListener {

    private static final String AUTH_FILE_NAME = "auth.xml";
    /**
     * Joined with AUTH_FILE_NAME this gives the classpath resource
     * com/sysavio/workflow/util/auth.xml.
     */
    private static final String PACKAGE_NAME = "com/sysavio/workflow/util/";
    /**
     * Both the plugin and the default manager are built with this name, and stopCredentialsManager
     * looks the manager up by it, so a manager's getServiceName must return it for shutdown to
     * find it.
     */
    private static final String CREDENTIALS_MANAGER_NAME = "WORKFLOW_CREDENTIALS_MANAGER"; //$NON-NLS-1$
    private static final Logger logger = Logger.getLogger(LifecycleListener.class);
    private static final String UI_PLUGIN = "com.sysavio.workflow.ui"; //$NON-NLS-1$
    private static final String CREDENTIALS_MANAGER_EXTENSION_POINT = "credentials"; //$NON-NLS-1$

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        // The credentials manager is stopped before the platform, the reverse of startup order.
        stopCredentialsManager();
        Platform platform = Platform.getPlatform();
        platform.stop();
    }

    @Override
    public void contextInitialized(ServletContextEvent sce) {

        // An invalid expiration date returns quietly, starting neither the platform, the
        // credentials manager nor the URL map.
        if (!LicenseManager.getInstance().isExpirationDateValid()) {
            return;
        }

        try {

            Platform platform = Platform.getPlatform();
            platform.start();
            startCredentialsManager();
            setupUrls();
            
        } catch (Throwable t) {

            // Every failure is logged, then rethrown unchecked so the container sees startup fail;
            // checked ones, such as the IOException from startCredentialsManager, are wrapped.
            logger.error(t.getMessage(), t);

            if (t instanceof RuntimeException) {

                throw (RuntimeException) t;
            } else {

                throw new RuntimeException(t);
            }
        }
    }

    /**
     * DOM getAttribute returns an empty string, not null, for a missing attribute, so the isEmpty
     * check is what skips unnamed actions; an action with a name but no url is still added with an
     * empty url.
     */
    private void setupUrls() {
        NodeList nodes = new AuthXMLParser().getActions();
        for (int i = 0; i < nodes.getLength(); i++) {
            Element element = (Element) nodes.item(i);
            String name = element.getAttribute("name");
            String url = element.getAttribute("url");
            if (name != null && !name.isEmpty()) {
                RequestURLMap.add(url, name);
            }
        }
    }

    /**
     * The bundled auth.xml is copied from the classpath into a new temp directory of this process so
     * the credentials manager can read it as a File.
     */
    private void startCredentialsManager() throws IOException {

        List<File> files = new ArrayList<File>();
        File dir = Files.createTempDirectory("workflow").toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // The same one-element file list goes to whichever manager is chosen.
        File file = new File(dir, AUTH_FILE_NAME);
        write(file, PACKAGE_NAME + AUTH_FILE_NAME);
        files.add(file);
        ICredentialsManager cm = loadCredentialsManagerPlugin(files);

        if (cm == null) {
            cm = new DefaultCredentialsManager(files, CREDENTIALS_MANAGER_NAME);
        }

        // Registered under the manager's own service name before it is started.
        ServiceRegistry.getDefault().register(cm.getServiceName(), cm);
        cm.start();
    }

    /**
     * Copies a classpath resource to a file, overwriting it. An IOException while copying becomes
     * a RuntimeException, and failures while closing either stream are ignored.
     */
    void write(File file, String resource) {

        InputStream is = null;
        FileOutputStream fos = null;

        try {

            is = this.getClass().getClassLoader().getResourceAsStream(resource);
            fos = new FileOutputStream(file);

            byte[] buf = new byte[4096];
            int read = 0;

            // Loops until read returns -1 at end of stream, writing only the bytes each call
            // filled.
            while ((read = is.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }

        } catch (IOException e) {

            throw new RuntimeException(e);

        } finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }

            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Find the Credentials Manager Plugin and instantiate it with the given auth files.
     *
     * @return the plugin's credentials manager, or <code>null</code> if none could be loaded
     */
    private ICredentialsManager loadCredentialsManagerPlugin(List<File> authFiles) {

        // Every failure on the plugin path returns null, which makes the caller fall back to
        // DefaultCredentialsManager.
        PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        Collection<Extension> extensions;

        // retrieve all extensions implementing the CredentialsManager plug-in
        // point
        try {
            extensions = getCredentialsManagerExtensions(pluginManager);
        } catch (PluginLifecycleException e) {
            // no error since over-all credentials manager is optional

            logger.warn("It wasn't possible to load the Credentials Manager extensions." //$NON-NLS-1$
                    + " Using default credentials manager."); //$NON-NLS-1$
            return null;
        }

        if (extensions.size() == 0) {
            logger.debug("No Credentials Manager plugin defined." //$NON-NLS-1$
                    + " Using default credentials manager."); //$NON-NLS-1$
            return null;
        }

        // With several extensions, the one the collection's iterator yields first wins, in
        // whatever order getAvailableExtensions returns them.
        if (extensions.size() > 1) {
            logger.warn("More than one credentials manager specified." //$NON-NLS-1$
                    + " The first one will be used." //$NON-NLS-1$
                    + " Check the plugins configuration."); //$NON-NLS-1$
        }

        // use only the first extension
        Extension firstExtension = extensions.iterator().next();
        return getCredentialsManagerInstance(pluginManager, firstExtension, authFiles);
    }

    // Returns the extensions available at the UI plugin's credentials extension point.
    private Collection<Extension> getCredentialsManagerExtensions(PluginManager pluginManager) throws PluginLifecycleException {

        PluginRegistry pluginRegistry = pluginManager.getRegistry();
        // getPlugin activates the UI plugin if it is not active yet; the returned plugin is not
        // used.
        pluginManager.getPlugin(UI_PLUGIN);

        ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(UI_PLUGIN,
                CREDENTIALS_MANAGER_EXTENSION_POINT);
        Collection<Extension> extensions = extentionPoint.getAvailableExtensions();
        return extensions;
    }

    private ICredentialsManager getCredentialsManagerInstance(
            PluginManager pluginManager,
            Extension extension,
            List<File> authFiles) {

        PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
        ClassLoader loader = pluginManager.getPluginClassLoader(plugin);

        // instantiate the extension defined in the plugin using the Java class
        // loader API
        try {

            // The extension's class parameter names the implementation, loaded through the
            // declaring plugin's class loader so that plugin's own classes resolve.
            Class<?> clazz = loader.loadClass(
                    extension.getParameter("class").valueAsString()); //$NON-NLS-1$

            // A class without a public (List, String) constructor makes getConstructor throw
            // NoSuchMethodException, which the catch below turns into a null result.
            Constructor<?> constructorWithParams = clazz.getConstructor(
                    List.class, String.class);

            if (constructorWithParams != null) {

                return (ICredentialsManager)
                        constructorWithParams.newInstance(
                                authFiles,
                                CREDENTIALS_MANAGER_NAME);
            } else {

                return (ICredentialsManager)
                        clazz.newInstance();
            }

        } catch (Exception e) {

            // Any reflection failure, or a ClassCastException when the class is not an
            // ICredentialsManager, is logged without the exception and yields null.
            logger.warn("It wasn't possible to load the Credentials Manager plugin." //$NON-NLS-1$
                    + " Using default credentials manager."); //$NON-NLS-1$
            return null;
        }
    }

    /**
     * Does nothing when no manager is registered under CREDENTIALS_MANAGER_NAME, as after a
     * startup that the license check skipped.
     */
    private void stopCredentialsManager() {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        ICredentialsManager cm =
                (ICredentialsManager) registry.lookup(CREDENTIALS_MANAGER_NAME);

        if (cm != null) {
            cm.stop();
            registry.unregister(cm);
        }
    }
}
