package com.sysavio.workflow.util.io;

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

/**
 * Boot time management activator for the file system service.
 * 
 */
public class Activator {
    private static final String TARGET_DESTINATION_NAME = "File Subsystem";
    private static final String DRIVE_SERVICE_URL_PROPERTY = "SANManager.ServiceURL";
    private static final long DEFAULT_SAN_DRIVE_UPDATE_FREQUENCY = 300;
    
    public void start() {
        //create drive service that tracks local drives
        String url = getFileSubsystemServiceURL();
        
        // The URL is read and validated first. A missing or malformed value throws before any SAN
        // manager is created or registered.
        IDestination destination = createDestination(url);
        
        long frequency = getDriveUpdateFrequency();
        SANManagement sanmanager = new SANManager(HibernateUtil.getSessionFactory(), destination, frequency);
        
        // The manager is registered before it is started, so it can already be found while it
        // starts.
        ServiceRegistry.getDefault().register(sanmanager.getServiceName(), sanmanager);
        sanmanager.start();
    }
    
    public void stop() {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        SANManagement sanmanager = registry.lookup(SANManagement.class);
        
        if (sanmanager != null) {
            // Shutdown reverses start: it is unregistered first, then stopped. Do nothing if it
            // was never registered.
            registry.unregister(sanmanager);
            sanmanager.stop();
        }            
    }
    
    /**
     * Read drive update frequency from properties file, if unable to read value or a bad value 
     * is read from the properties file use a default value.
     * 
     * @return update frequency.
     */
    private long getDriveUpdateFrequency() {
        // Any failure keeps the default of 300. This includes a missing property, because parsing
        // null throws.
        long frequency = DEFAULT_SAN_DRIVE_UPDATE_FREQUENCY;
        try {
            ApplicationProperties properties = ApplicationProperties.getInstance();
            String frequencyValue =  properties.getProperty("SANManager.DriveUpdateFrequency");
            frequency = Long.parseLong(frequencyValue);
        } catch (Exception e) {
            //not critical to service if invalid/unable to read property
        }
        return frequency;
    }
    
    /**
     * Read the file subsystem service URL from the properties file and validate it.
     * 
     * @return String file subsystem service URL
     */
    private String getFileSubsystemServiceURL() {
        String url = null;
        try {
            ApplicationProperties properties = ApplicationProperties.getInstance();
            url =  properties.getProperty(DRIVE_SERVICE_URL_PROPERTY);
            
            // A blank or whitespace-only value counts as missing.
            if (url == null || url.trim().length() == 0) {
                String msg = "No webservice URL specified in the " +
                "application properties for the SAN Configuration.";
                throw new RuntimeException(msg);
            }
            
            //Validate URL
            new URL(url);
            
        } catch (MalformedURLException mue) {
            // This is thrown by constructing the URL. The URL object is discarded, so this checks
            // syntax only.
            String msg =
                "The webservice URL specified in the " +
                "application properties for the SAN Configuration is invalid.";
            throw new RuntimeException(msg, mue);
        } catch (IOException e) {
            // Any other IOException is rethrown unchecked without an extra message.
            throw new RuntimeException(e);
        }

        return url;
    }
    
    /**
     * Creates and returns the device to which the file copies will be performed.
     *
     * @return the file subsystem configured to copy files
     */
    private IDestination createDestination(String url) {
        // The file copy target is a URL-type device with a fixed name.
        String connectionType = ResourceConnectionType.URL.getDisplayName();
        IDestination destination = (IDestination) DeviceTypeUtil.createDevice(
            connectionType, url, TARGET_DESTINATION_NAME);

        return destination;
    }
}
