package com.sysavio.workflow.util;

/**
 * Class for holding the keys to some specific properties in the
 * application.properties file.
 */
public final class ApplicationPropertyKeys {

    /** Holds the value for the application URL property */
    public static final String APPLICATION_URL = "cms.application.url";

    /** Holds the value for the source queue connection String property. */
    public static final String SOURCE_CONNECTION_STRING = "Source.ConnectionString";

    /** Holds the value for the source queue name property. */
    @Deprecated
    public static final String SOURCE_NAME = "Source.Name";

    /** Holds the value for the destination queue connection String property. */
    public static final String RESPONSE_DESTINATION_CONNECTION_STRING = "ResponseDestination.ConnectionString";

    /** Contains the poll frequency of the San Drive updater. */
    public static final String SAN_UPDATE_FREQUENCY = "SANManager.DriveUpdateFrequency";

    /** Contains the SAN Service URL */
    public static final String SAN_SERVICE_URL = "SANManager.ServiceURL";

    /** Contains the poll frequency of the System health checker **/
    public static final String ALERTS_HEALTH_POLL_FREQUENCY = "AlertSystemHealthManager.HealthStatusPollFrequency";

    /** Key for the duration format */
    public static final String DURATION_FORMAT = "Duration.Format";

    /** Key for the Workflow System configuration folder */
    public static final String WFS_CONFIG_PATH = "WorkflowApp.ConfigPath";

    /** Key for the directory holding client extension jars */
    public static final String CLIENT_CLASSES_DIRECTORY = "clientClassesDirectory";
    
    /** key for reports url */
    public static final String REPORT_URL = "reports.url";
   
    /** Key for user tasks service URL configuration */
    public static final String USER_TASKS_URL = "UserTasks.URL";
    
    // Restrict instantiation
    private ApplicationPropertyKeys() {
    }
}
