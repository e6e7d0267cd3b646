/*
 * Starts and stops the SAN management service. start() reads the service URL and drive update
 * frequency from the application properties, wraps the URL in a URL-type destination named "File
 * Subsystem", builds a SANManager with the Hibernate session factory, registers it in the default
 * ServiceRegistry and then starts it. stop() finds the manager again by its type, unregisters it
 * and stops it.
 */
package com.sysavio.workflow.sanmanager.boot;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.sanmanager.SANManagement;
import com.sysavio.workflow.sanmanager.internal.SANManager;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.DeviceTypeUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public class Activator {

	private static final String TARGET_DESTINATION_NAME = "File Subsystem";
	private static final String DRIVE_SERVICE_URL_PROPERTY = "SANManager.ServiceURL";
	private static final long DEFAULT_SAN_DRIVE_UPDATE_FREQUENCY = 300;

	public void start(){
		// Throws RuntimeException when the property is missing, blank or not a well-formed URL, so
		// start() ends before anything is registered.
		String url = getFileSubsystemServiceURL();
		IDestination destination = createDestination(url);

		long frequency = getDriveUpdateFrequency();

		SANManagement sanmanager = new SANManager(HibernateUtil.getSessionFactory(), destination, frequency);
		// The manager is registered under the name it reports itself, while stop() finds it by
		// type rather than by this name.
		ServiceRegistry.getDefault().register(sanmanager.getServiceName(), sanmanager);
		sanmanager.start();
	}

	public void stop() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		SANManagement sanmanager = registry.lookup(SANManagement.class);
		// When no SANManagement is registered, stop() does nothing.
		if(sanmanager != null){
		    // Unregistering before stopping means lookups no longer return the manager while it
		    // shuts down.
		    registry.unregister(sanmanager);
		    sanmanager.stop();
		}
	}


	/**
	 * Any failure here keeps the default of 300: a failed properties load, a missing key
	 * (parseLong(null) throws) or non-numeric text. For example, "60" gives 60 and "abc" gives
	 * 300.
	 */
	private long getDriveUpdateFrequency(){
		long frequency = DEFAULT_SAN_DRIVE_UPDATE_FREQUENCY;

		try{
			ApplicationProperties properties = ApplicationProperties.getInstance();
			String frequencyValue = properties.getProperty("SANManager.DriveUpdateFrequency");
			frequency = Long.parseLong(frequencyValue);
		}catch (Exception e) {
		}

		return frequency;
	}

	private String getFileSubsystemServiceURL(){
		String url = null;
		try{
			ApplicationProperties properties = ApplicationProperties.getInstance();
			url = properties.getProperty(DRIVE_SERVICE_URL_PROPERTY);

			if((url == null) || (url.trim().length() == 0)){
				String msg = "No webservice URL specified in the application properties for the SAN Configuration.";
				throw new RuntimeException(msg);
			}

			// The URL object is built only to validate the text; the original string is what gets
			// returned.
			new URL(url); //will throw an exception if url not valid

		}
		catch (MalformedURLException mue) {
			String msg = "The webservice URL specified in the application properties for the SAN Configuration is invalid.";
			throw new RuntimeException(msg, mue);
		}
		catch (IOException e) {
			// An IOException here comes from ApplicationProperties.getInstance() loading the
			// properties files.
			throw new RuntimeException(e);
		}

		return url;
	}



	private IDestination createDestination(String url){
		// Using the URL display name selects the HTTPDevice branch of DeviceTypeUtil, with the
		// origin set to "File Subsystem"; the cast requires that device to implement IDestination.
		String connectionType = ResourceConnectionType.URL.getDisplayName();
		IDestination destination = (IDestination) DeviceTypeUtil.createDevice(connectionType, url, TARGET_DESTINATION_NAME);
		return destination;
	}

}
