package com.sysavio.workflow.web.boot;

import com.sysavio.workflow.auth.AuthorizationManager;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.licensing.LicenseManager;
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

import javax.servlet.ServletContext;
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

/**
 * This class is called when the web application is deployed.
 * 
 * 
 */
public class LifecycleListener implements ServletContextListener {

    private static final String AUTH_FILE_NAME = "auth.xml";

    private static final String PACKAGE_NAME = "com/sysavio/workflow/util/";

    private static final String CREDENTIALS_MANAGER_NAME = "WORKFLOW_CREDENTIALS_MANAGER";

    private static final Logger logger = Logger.getLogger(LifecycleListener.class);

    private static final String UI_PLUGIN = "com.sysavio.workflow.ui";
    private static final String CREDENTIALS_MANAGER_EXTENSION_POINT = "credentials";
    private static final String NEPTUNE_SSO_OAUTH_PROVIDER_HOST = "neptune_sso_oauth2_provider_host";
    private static ServletContext context;

    /** {@inheritDoc} */
    @Override
    public void contextDestroyed(final ServletContextEvent event) {

        // Stop Credentials Manager.
        stopCredentialsManager();

        // Stop the Platform.
        Platform.getPlatform().stop();
    }

    /** {@inheritDoc} */
    @Override
    public void contextInitialized(final ServletContextEvent event) {
        // With an expired license the method returns before the platform, credentials manager or
        // URL map is started, and the context is not stored.
        if (!LicenseManager.getInstance().isExpirationDateValid()) {
            return;
        }
        // Must be set before startCredentialsManager, because getCredentialsManagerInstance reads
        // the SSO provider host init parameter from it.
        context = event.getServletContext();
        try {
            // Start the Platform.
            Platform.getPlatform().start();

            // Starts the Credentials Manager plugin.
            startCredentialsManager();

            // init authorization manager
            AuthorizationManager.getInstance().init();

            setupUrls();

        }
        catch (Throwable t) {
            logger.error(t.getMessage(), t);
            // Rethrown unchecked so the container sees the startup failure; checked throwables are
            // wrapped.
            if (t instanceof RuntimeException) {
                throw (RuntimeException) t;
            } else {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Create the map of names to URLs that are actions
     */
    private void setupUrls() {
        final NodeList nodes = new AuthXMLParser().getActions();
        for (int i = 0; i < nodes.getLength(); i++) {
            final Element element = (Element) nodes.item(i);
            final String name = element.getAttribute("name");
            final String url = element.getAttribute("url");
            // DOM returns an empty string for a missing attribute, so entries without a name are
            // skipped, while an entry with a name but no url is still added with an empty url.
            if (name != null && !name.isEmpty()) {
                RequestURLMap.add(url, name);
            }
        }
    }

    /**
     * Start the credentials manager that uses the auth.xml file to store credentials. The auth.xml file is currently stored in util package.
     * 
     * @throws IOException Thrown in case there are any problems creating the credentials manager.
     */
    private void startCredentialsManager() throws IOException {
        List<File> files = new ArrayList<File>();
        File dir = Files.createTempDirectory("workflow").toFile();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The file is written to a new temp directory of this process on every start, so edits
        // made to it there do not survive a redeploy.
        File file = new File(dir, AUTH_FILE_NAME);
        // dump the initial auth.xml file from our jar file to the tmp
        // location.
        write(file, PACKAGE_NAME + AUTH_FILE_NAME);
        files.add(file);
        // try and load it from the plugins.
        ICredentialsManager cm = loadCredentialsManagerPlugin(files);

        // if it is not there, get the default one.
        if (cm == null) {
            // Used when no plugin is declared, the extension point cannot be read, or the plugin
            // class cannot be instantiated.
            cm = new DefaultCredentialsManager(files, CREDENTIALS_MANAGER_NAME);
        }
        // Registered under the manager's own service name, but stopCredentialsManager looks it up
        // by CREDENTIALS_MANAGER_NAME. A plugin manager is only stopped at shutdown if the two
        // names match.
        ServiceRegistry.getDefault().register(cm.getServiceName(), cm);
        cm.start();
    }

    /**
     * Dump the contents of the given class path resource into the given file.
     */
    void write(File file, String resource) {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(resource);
            fos = new FileOutputStream(file);
            byte[] buf = new byte[4096];
            int read = 0;
            // The loop ends when read returns -1 at end of stream.
            while ((read = is.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }
        } catch (IOException e) {
            // Wrapped unchecked; contextInitialized catches it and fails the deployment.
            throw new RuntimeException(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Returns the credentials manager registered in some plugin. If more than one plugin is registered in the {@link #CREDENTIALS_MANAGER_EXTENSION_POINT} extension point, then the first plugin will
     * be used. If no credentials manager plugin can be loaded, null is returned.
     * 
     * @return the credentials manager.
     */
    private ICredentialsManager loadCredentialsManagerPlugin(List<File> authFiles) {
        PluginManager pluginManager = Platform.getPlatform().getPluginManager();
        Collection<Extension> extensions;
        try {

            // Get all extensions that are connected to the CREDENTIALS_MANAGER_EXTENSION_POINT in
            // the Workflow UI plug-in.
            extensions = getCredentialsManagerExtensions(pluginManager);
        } catch (PluginLifecycleException e) {
            logger.warn("It wasn't possible to load the Credentials Manager extensions. Using default credentials manager.");
            return null;
        }

        // If there is any extensions on the CREDENTIALS_MANAGER_EXTENSION_POINT,
        // instantiate the class and use it.
        if (extensions.size() == 0) {
            logger.debug("No Credentials Manager plugin defined. Using default credentials manager.");
            return null;
        }
        if (extensions.size() > 1) {
            logger.warn("More than one credentials manager specified. The first one will be used. Check the plugins configuration.");
        }

        // "First" is whatever the collection's iterator yields first.
        Extension firstExtension = extensions.iterator().next();
        return getCredentialsManagerInstance(pluginManager, firstExtension, authFiles);

    }

    /**
     * Get the extensions connected to the credentials manager extension point.
     *
     * @return the credentials manager extensions.
     */
    private Collection<Extension> getCredentialsManagerExtensions(PluginManager pluginManager) throws PluginLifecycleException {

        PluginRegistry pluginRegistry = pluginManager.getRegistry();

        // Getting the extension point from the UI plugin.
        pluginManager.getPlugin(UI_PLUGIN);
        ExtensionPoint extentionPoint = pluginRegistry.getExtensionPoint(UI_PLUGIN, CREDENTIALS_MANAGER_EXTENSION_POINT);

        Collection<Extension> extensions = extentionPoint.getAvailableExtensions();
        return extensions;
    }

    /**
     * Loads the Credentials manager class and instantiates it.
     * 
     * @param pluginManager the plugin manager
     * @param extension the current extension
     * @param authFiles the auth.xml files.
     * @return the credentials manager instance.
     */
    private ICredentialsManager getCredentialsManagerInstance(PluginManager pluginManager, Extension extension, List<File> authFiles) {
        PluginDescriptor plugin = extension.getDeclaringPluginDescriptor();
        ClassLoader loader = pluginManager.getPluginClassLoader(plugin);
        try {
            Class<?> clazz = loader.loadClass(extension.getParameter("class").valueAsString());
            Constructor<?> constructorWithParams;
            try {
                // The three-argument constructor is preferred. A plugin with only a no-argument
                // constructor receives neither the auth files nor the provider host.
                constructorWithParams = clazz.getConstructor(List.class, String.class, String.class);
            } catch (NoSuchMethodException e) {
                // fall back to the no-argument constructor
                constructorWithParams = null;
            }
            if (constructorWithParams != null) {
                // Null when the init parameter is not set; it is passed on as is.
                String providerHost = context.getInitParameter(NEPTUNE_SSO_OAUTH_PROVIDER_HOST);
                return (ICredentialsManager) constructorWithParams.newInstance(authFiles, CREDENTIALS_MANAGER_NAME, providerHost);
            } else {
                return (ICredentialsManager) clazz.newInstance();
            }
        } catch (Exception e) {
            logger.warn("It wasn't possible to load the Credentials Manager plugin. Using default credentials manager.");
            return null;
        }
    }

    /**
     * Stops and unregisters the credentials manager.
     */
    private void stopCredentialsManager() {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        // Returns null when contextInitialized returned early or failed before registration, so
        // shutdown then skips the stop.
        ICredentialsManager cm = (ICredentialsManager) registry.lookup(CREDENTIALS_MANAGER_NAME);
        if (cm != null) {
            cm.stop();
            registry.unregister(cm);
        }
    }
}
