package com.sysavio.workflow.web.boot;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.auth.ICredentialsManager;
import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.internal.ConfFolder;
import com.sysavio.workflow.web.util.AuthXMLParser;
import com.sysavio.workflow.web.util.RequestURLMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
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
	private static final String PACKAGE_NAME = "com/sysavio/workflow/util/";
	private static final String CREDENTIALS_MANAGER_NAME = "WORKFLOW_CREDENTIALS_MANAGER";

	private static final Logger logger = new TitleWoContextLogger(
			Logger.getLogger(LifecycleListener.class));

	private static final String UI_PLUGIN = "com.sysavio.workflow.ui";
	private static final String CREDENTIALS_MANAGER_EXTENSION_POINT = "credentials";

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent
	 * )
	 */
	public void contextDestroyed(ServletContextEvent event) {
		// Shutdown runs in reverse of startup: the credentials manager is stopped before the
		// platform that loaded it.
		stopCredentialsManager();
		Platform.getPlatform().stop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.ServletContextListener#contextInitialized(javax.servlet
	 * .ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent event) {
		try {
			// This comes first so the default HTTPS socket factory is in place before the platform
			// or any plugin opens a connection.
			disableSSLValidation();
			Platform p = Platform.getPlatform();
			// The platform must be running before the credentials manager starts, because the
			// plugin lookup uses the platform's plugin manager.
			p.start();
			startCredentialsManager();
			setupUrls();
		} catch (Throwable t) {
			// contextInitialized cannot throw checked exceptions, so any failure is logged and
			// rethrown unchecked. Runtime exceptions pass through as they are and anything else is
			// wrapped, so startup failures are not swallowed.
			logger.error(t.getMessage(), t);
			if (t instanceof RuntimeException) {
				throw ((RuntimeException) t);
			} else {
				throw new RuntimeException(t);
			}
		}
	}

	/**
	 * This method does specific initialization on the <code>RequestURLMap</code> initialization.
	 * The <code>RequestURLMap</code> requires that all existing URLs are registered in order to correctly 
	 * identify the requests in the web application.
	 * <p>
	 * This method loads the actions from the auth XML parser in order to register the Actions' href. 
	 */
	private void setupUrls() {
		AuthXMLParser parser = new AuthXMLParser();
		NodeList nodes = parser.getActions();
		// Each action element with a non-empty name maps its url to that name. A missing DOM
		// attribute reads as an empty string, so unnamed actions are skipped, while an action with
		// a name but no url is registered under "".
		for (int i = 0; i < nodes.getLength(); i++) {
			Element element = (Element) nodes.item(i);
			String actionName = element.getAttribute("name");
			String actionUrl = element.getAttribute("url");
			if (actionName != null && !actionName.isEmpty()) {
				RequestURLMap.add(actionUrl, actionName);
			}
		}
	}

	/**
	 * Creates, applies customizations and initializes the CredentialsManager.
	 * The auth.xml file is written to the configuration folder in the initialization process.
	 * 
	 * @throws IOException
	 **/
	private void startCredentialsManager() throws IOException {
		ICredentialsManager cm;
		// The auth file is copied from the classpath into the conf folder on every start,
		// replacing any copy already there. It is copied before the plugin lookup because the same
		// file list is passed to whichever manager gets built.
		List<File> files = new ArrayList<File>();
		File authFile = new File(ConfFolder.getWFConfFolder(), AUTH_FILE_NAME);
		write(authFile, PACKAGE_NAME + AUTH_FILE_NAME);
		files.add(authFile);
		cm = loadCredentialsManagerPlugin(files);
		// A null plugin result, for whatever reason, falls back to the default manager with the
		// same files and name.
		if (cm == null) {
			cm = new DefaultCredentialsManager(files, CREDENTIALS_MANAGER_NAME);
		}
		// The manager is registered under its own service name before start() is called.
		ServiceRegistry.getDefault().register(cm.getServiceName(), cm);
		cm.start();
	}

	/**
	 * Writes a classpath resource to the given file.
	 * @param configFile the location of the file.
	 * @param packageName the name and package of the input file.
	 */
	void write(File configFile, String packageName) {
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = this.getClass().getClassLoader().getResourceAsStream(packageName);
			fos = new FileOutputStream(configFile);
			int read;
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream. The buffer is never empty, so a return of 0 never
			// stops the loop early.
			while ((read = is.read(buf)) > 0) {
				fos.write(buf, 0, read);
			}
		} catch (IOException e) {
			// I/O failures become unchecked and abort startup through contextInitialized.
			throw new RuntimeException(e);
		} finally {
			// The streams are closed one at a time so a failed close of the input still lets the
			// output close; errors on close are ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// do nothing
				}
			}
		}
	}

	/**
	 * This method loads from the <code>CredentialsManager</code> plugin
	 * information. This plugin information is loaded from the plugin manifest file.
	 * This method also creates an instance of the CredentialsManager defined in the
	 * manifest.
	 * 
	 * @param authFiles - list of auth files to pass to the Credentials Manager.
	 * @return an instance of the <code>CredentialsManager</code> loaded from the
	 *         plugin.
	 */
	private ICredentialsManager loadCredentialsManagerPlugin(List<File> authFiles) {
		// Returns null instead of throwing in every failure case, so the caller always falls back
		// to the default manager.
		PluginManager pluginManager = Platform.getPlatform().getPluginManager();
		
		Collection<Extension> extensions;
		try {
			extensions = getCredentialsManagerExtensions(pluginManager);
		} catch (PluginLifecycleException e) {
			logger.warn("It wasn't possible to load the Credentials Manager extensions. "
					+ "Using default credentials manager.");
			return null;
		}
		if (extensions.size() == 0) {
			logger.debug("No Credentials Manager plugin defined. Using default credentials "
					+ "manager.");
			return null;
		}
		if (extensions.size() > 1) {
			logger.warn("More than one credentials manager specified. The first one will be used. "
					+ "Check the plugins configuration.");
		}

		// With several extensions, the first in the collection's iteration order wins.
		Extension firstExtension = extensions.iterator().next();
		
		return getCredentialsManagerInstance(pluginManager, firstExtension, authFiles);
	}

	/**
	 * This method searches in the plugins manifest the extensions to the
	 * CredentialsManager.
	 * 
	 * @param pluginManager - reference to the plugin manager.
	 * @return the collection of Credentials Manager extensions defined in the
	 *         plugin manifest.
	 * @throws PluginLifecycleException - if an error occurred while loading the
	 *                                  plugin
	 */
	private Collection<Extension> getCredentialsManagerExtensions(
			PluginManager pluginManager) throws PluginLifecycleException {
		PluginRegistry pluginRegistry = pluginManager.getRegistry();
		// The result is discarded; the call is made to activate the UI plugin before its extension
		// point is read, and it can throw PluginLifecycleException.
		pluginManager.getPlugin(UI_PLUGIN);
		ExtensionPoint extentionPoint = pluginRegistry
				.getExtensionPoint(UI_PLUGIN,
						CREDENTIALS_MANAGER_EXTENSION_POINT);
		Collection<Extension> extensions = extentionPoint
				.getAvailableExtensions();
		return extensions;
	}

	/**
	 * Creates the CredentialsManager instance defined by the parameter
	 * <code>firstExtension</code>.
	 * 
	 * @param pluginManager - reference to the plugin manager.
	 * @param firstExtension - first Credentials Manager extension.
	 * @param authFiles - list of auth files to pass to the Credentials Manager.
	 * @return instance of the Credentials Manager extension passed as parameter.
	 */
	private ICredentialsManager getCredentialsManagerInstance(
			PluginManager pluginManager, Extension firstExtension, List<File> authFiles) {
		PluginDescriptor plugin = firstExtension.getDeclaringPluginDescriptor();
		ClassLoader loader = pluginManager.getPluginClassLoader(plugin);

		try {
			// The class named by the extension's "class" parameter is loaded through the declaring
			// plugin's own class loader.
			Class<?> clazz = loader.loadClass(firstExtension.getParameter("class").valueAsString());
			//Check if extension provides constructor arguments or not.
			Constructor<?> constructorWithParams;
			try {
				// The (List, String) constructor is preferred. A class with only a no-argument
				// constructor never receives the auth files or the manager name.
				constructorWithParams = clazz.getConstructor(List.class, String.class);
			} catch (NoSuchMethodException e) {
				constructorWithParams = null;
			}
			
			if (constructorWithParams != null){
				// create a new instance using the constructor with the passed parameters.
				return (ICredentialsManager) constructorWithParams.newInstance(authFiles, CREDENTIALS_MANAGER_NAME);
			} else {
				// constructor with parameters not found. Use empty constructor.
				return (ICredentialsManager) clazz.newInstance();
			}
		} catch (Exception e) {
			// Any failure here, including a class that is not an ICredentialsManager, is logged
			// and turned into null.
			logger.warn("It wasn't possible to load the Credentials Manager plugin. "
					+ "Using default credentials manager.");
			return null;
		}
	}

	/**
	 * Stops the CredentialsManager instance.
	 */
	private void stopCredentialsManager() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		ICredentialsManager cm = (ICredentialsManager) registry
				.lookup(CREDENTIALS_MANAGER_NAME);
		// Does nothing if nothing is registered under this name. stop() runs before the manager is
		// unregistered.
		if (cm != null) {
			cm.stop();
			registry.unregister(cm);
		}
	}
	
	/**
	 * Installs the default SSL socket factory, backed by the platform trust store.
	 */
	private void disableSSLValidation() {
		SSLContext sc;
		try {
			// Despite the method name, this installs a JVM-wide default HTTPS socket factory whose
			// only trust manager delegates to the platform default trust store. Any checked
			// failure is only logged, and startup continues with whatever default was there
			// before.
			TrustManager[] trustManagers = new TrustManager[] { new TolerantTrustManager() };
			sc = SSLContext.getInstance("SSL");
			sc.init(null, trustManagers, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			logger.error("Could not initialize SSL context", e);
		} catch (KeyManagementException e) {
			logger.error("Could not initialize SSL context", e);
		} catch (KeyStoreException e) {
			logger.error("Could not initialize SSL context", e);
		}
	}
	
	/**
	 * Delegates certificate checks to the platform's default trust manager.
	 */
	static class TolerantTrustManager implements X509TrustManager {

	    /**
	     * Every check is forwarded unchanged to the first X509TrustManager produced by the default
	     * TrustManagerFactory.
	     */
	    private final X509TrustManager delegate;

	    TolerantTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
	        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
	        // A null KeyStore makes the factory use the JVM's default trust store.
	        tmf.init((KeyStore) null);
	        X509TrustManager found = null;
	        for (TrustManager tm : tmf.getTrustManagers()) {
	            if (tm instanceof X509TrustManager) {
	                found = (X509TrustManager) tm;
	                break;
	            }
	        }
	        // With no X509 manager available, the constructor fails and disableSSLValidation logs
	        // the error.
	        if (found == null) {
	            throw new NoSuchAlgorithmException("No X509TrustManager available");
	        }
	        delegate = found;
	    }

	    public X509Certificate[] getAcceptedIssuers() {
	        return delegate.getAcceptedIssuers();
	    }
	    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	        delegate.checkClientTrusted(chain, authType);
	    }
	    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	        delegate.checkServerTrusted(chain, authType);
	    }
	}
}
