/*
 * Holds the string keys used to look up values in the properties that ApplicationProperties loads.
 * The private constructor blocks instantiation, so callers only read these constants.
 */
package com.sysavio.workflow.util;

public final class ApplicationPropertyKeys {

	private ApplicationPropertyKeys() {
		// Prevent the class from being instantiated as this class is simply a container for keys
	}
	
    /* Key values for the Application.Properties fields.
     */    
    public static final String SOURCE_CONNECTION_TYPE                 
                               = "Source.ConnectionType";
    /**
     * DeviceTypeUtil.createWorkflowDevice reads this key together with the connection type and
     * SOURCE_NAME. For the IP_PORT type, this value is split on colons into an IP and a port.
     */
    public static final String SOURCE_CONNECTION_STRING               
                               = "Source.ConnectionString";
    public static final String SOURCE_NAME                            
                               = "Source.Name";
    public static final String RESPONSE_DESTINATION_CONNECTION_TYPE
                               = "ResponseDestination.ConnectionType";
    public static final String RESPONSE_DESTINATION_CONNECTION_STRING
                               = "ResponseDestination.ConnectionString";    
    public static final String SAN_UPDATE_FREQUENCY
                               = "SANManager.DriveUpdateFrequency";
    public static final String SAN_SERVICE_URL
                               = "SANManager.ServiceURL";    
    public static final String ALERTS_HEALTH_POLL_FREQUENCY 
                               = "AlertSystemHealthManager.HealthStatusPollFrequency";
    public static final String DURATION_FORMAT
			                   = "Duration.Format";
    /**
     * ApplicationProperties creates this folder with mkdirs when it first loads. A missing or
     * blank value only logs a warning.
     */
    public static final String WFS_CONFIG_PATH
    			               = "WorkflowApp.ConfigPath";
    /**
     * ClientExtensionClassLoader searches this directory's .jar files. A blank value, or one that
     * is not a directory, makes findClass throw IllegalArgumentException.
     */
    public static final String CLIENT_CLASSES_DIRECTORY
                               = "clientClassesDirectory";

}
