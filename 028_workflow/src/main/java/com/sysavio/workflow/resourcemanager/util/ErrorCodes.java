package com.sysavio.workflow.resourcemanager.util;

/**
 * The ErrorCodes class identifies Error codes which can be returned from the
 * ResourceManager.
 */
public final class ErrorCodes {

    //defines errors from ResourceFinder based methods
    /** Error code indicating that specified entity key does not exist. */
    public static final String INVALID_ENTITY_KEY               = "FE-100";

    //defines errors from DataOperation implementations
    /** Error code indicating an error occured in a Data Operation. */
    public static final String DATA_OPERATION_ERROR             = "DO-100";

    //defines errors from CRUD Operations for the Resource
    /** Error code indicating the Resource being validated is null. */
    public static final String INVALID_RESOURCE                 = "VR-100";
    /** Error code indicating the ResourceType is not defined. */
    public static final String INVALID_RESOURCE_TYPE            = "VR-101";
    /** Error code indicating the Connection String for the Resource is blank. */
    public static final String BLANK_CONNECTION_STRING          = "VR-102";
    /** Error code indicating the Connection String for the Resource is not matching expected Connection Type. */
    public static final String INVALID_CONNECTION_STRING        = "VR-103";
    /** Error code indicating the Resource does not belong to a ResourceGroup. */
    public static final String MISSING_RESOURCE_GROUP           = "VR-104";
    /** Error code indicating the Resource does not belog to a ResourceGroup with matching ResourceType. */
    public static final String INVALID_RESOURCE_GROUP           = "VR-105";
    /** Error code indicating the Name of the Resource is blank. */
    public static final String BLANK_RESOURCE_NAME              = "VR-106";
    /** Error code indicating the HeartBeatConnectionString of the Resource is blank. */
    public static final String BLANK_HEARTBEAT_CONNECTION_STRING = "VR-107";
    /** Error code indicating the HeartBeatConnectionString of the Resource is not matching expected HeartBeatConnection Type. */
    public static final String INVALID_HEARTBEAT_CONNECTION_STRING = "VR-108";
    /** Error code indicating the HeartbeatFrequency of the Resource is less than 1. */
    public static final String INVALID_HEARTBEAT_FREQUENCY      = "VR-109";
    /** Error code indicating the MaxConcurrentUsers of the Resource is less than 0. */
    public static final String INVALID_MAX_CONCURRENT_USERS     = "VR-110";
    /** Error code indicating the AdministrationState of the Resource is not ONLINE or OFFLINE. */
    public static final String INVALID_ADMINISTRATION_STATE     = "VR-111";
    /** Error code indicating the functional type of the resource does not match the functional type of the associated resources. */
    public static final String RESOURCE_FUNCTIONAL_TYPE_MISMATCH = "VR-112";
    /** Error code indicating the resource resource groups do no share the same protection key. */
    public static final String DIFFERENT_PROTECTION_KEYS_ERROR  = "VR-113";

    /** Error code indicating the Resource Name is not unique. */
    public static final String UNIQUE_RESOURCE_NAME_ERROR       = "VR-200";
    /** Error code indicating an existing Resource is of a different Resource Type. */
    public static final String CHANGED_RESOURCE_TYPE_ERROR      = "VR-201";
    /** Error code indicating the Connection String is not unique among Resources with matching Resource Types. */
    public static final String UNIQUE_RESOURCE_CONNECTION_STRING_ERROR      = "VR-202";
    /** Error code indicating the resource id was not set to the default values when creating a new resource. */
    public static final String INVALID_RESOURCE_CREATION_ID = "VR-203";
    /** Error code indicating the Resource Type is inactive. */
    public static final String INACTIVE_RESOURCE_TYPE_ERROR = "VR-204";

    /** Error code indicating the Resource cannot be updated because no available human resource license exists. */
    public static final String NO_AVAILABLE_LICENSE_FOR_HUMAN_RESOURCE       = "VR-301";
    /** Error code indicating the Resource cannot be updated because no available system resource license exists. */
    public static final String NO_AVAILABLE_LICENSE_FOR_SYSTEM_RESOURCE       = "VR-302";

    /** Error code indicating the Resource cannot be modified because it has Resource Users. */
    public static final String RESOURCE_WITH_USERS_ERROR        = "AE-100";
    /** Error code indicating the Resource cannot be modified because Operational State is not OFFLINE. */
    public static final String RESOURCE_NOT_OFFLINE_ERROR       = "AE-102";
    /** Error code indicating the Resource cannot be modified because Administration State is not OFFLINE. */
    public static final String RESOURCE_ADMIN_STATE_NOT_OFFLINE_ERROR        = "AE-103";

    /** Error code indicating the Resource queue item cannot be moved because user cannot find the queue item in source queue. */
    public static final String QUEUE_ITEM_DOES_NOT_EXIST_ERROR  = "QE-100";
    /** Error code indicating the Resource User has been deactivated. */
    public static final String RESOURCE_USER_DEACTIVATED_ERROR  = "UE-100";

    /**
     * These codes are plain strings grouped by prefix: FE for entity lookups, DO for data
     * operations, VR for resource validation, AE for changes refused by resource state or users,
     * QE for queue items, UE for resource users. ErrorMessages uses each value as a map key, so
     * every value must stay distinct; two constants sharing a value would share one message, and
     * the one registered later would win. Not every code has a message: VR-301, VR-302 and UE-100
     * are never registered, so getErrorMessage returns null for them. Because these fields are
     * static final String constants, Java copies their values into every class that reads them.
     * Changing a value therefore needs those classes rebuilt as well, or they keep the old code.
     * The class is final and has only this private constructor, so it can be neither instantiated
     * nor subclassed.
     */
    private ErrorCodes() {
    }
}
