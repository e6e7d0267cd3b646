package com.sysavio.workflow.resourcemanager.util;

/**
 * Final class that contains the Error Codes used by the Resource Manager;
 * the codes are prefixed by one of the following values to identify what 
 * type of operation was being performed:
 * 
 * VR - Validation Rule
 * DO - Data Operation
 * AE - Application Error
 * 
 */
public final class ErrorCodes {
	
	//Fetch Entity Error Code
	public static final String INVALID_ENTITY_KEY = "FE-100";
	
	//Data Operation Error Codes
	public static final String DATA_OPERATION_ERROR = "DO-100";
	
	//Validation Error Codes
	public static final String INVALID_RESOURCE = "VR-100";
  public static final String INVALID_RESOURCE_TYPE = "VR-101";
  public static final String BLANK_CONNECTION_STRING = "VR-102";
  public static final String INVALID_CONNECTION_STRING = "VR-103";
  public static final String MISSING_RESOURCE_GROUP = "VR-104";
  public static final String INVALID_RESOURCE_GROUP = "VR-105";
  public static final String BLANK_RESOURCE_NAME = "VR-106";
  public static final String BLANK_HEARTBEAT_CONNECTION_STRING = "VR-107";
  public static final String INVALID_HEARTBEAT_CONNECTION_STRING = "VR-108";
  public static final String INVALID_HEARTBEAT_FREQUENCY = "VR-109";
  public static final String INVALID_MAX_CONCURRENT_USERS = "VR-110"; 
  public static final String INVALID_ADMINISTRATION_STATE = "VR-111";
  public static final String RESOURCE_FUNCTIONAL_TYPE_MISMATCH = "VR-112";
  public static final String DIFFERENT_PROTECTION_KEYS_ERROR = "VR-113";

  public static final String UNIQUE_RESOURCE_NAME_ERROR = "VR-200";
  public static final String CHANGED_RESOURCE_TYPE_ERROR = "VR-201";
  public static final String UNIQUE_RESOURCE_CONNECTION_STRING_ERROR = "VR-202";
  public static final String INVALID_RESOURCE_CREATION_ID = "VR-203";
  public static final String INACTIVE_RESOURCE_TYPE_ERROR = "VR-204";

  public static final String LICENSE_ERROR = "VR-300";
  public static final String NO_AVAILABLE_LICENSE_FOR_HUMAN_RESOURCE = "VR-301";
  public static final String NO_AVAILABLE_LICENSE_FOR_SYSTEM_RESOURCE = "VR-302";

  //Application Error Codes
  
  public static final String RESOURCE_WITH_USERS_ERROR = "AE-100";
  public static final String RESOURCE_NOT_OFFLINE_ERROR = "AE-102"; 
  public static final String RESOURCE_ADMIN_STATE_NOT_OFFLINE_ERROR = "AE-103"; 

  //Queue and User Error Codes
  public static final String QUEUE_ITEM_DOES_NOT_EXIST_ERROR = "QE-100";
  public static final String RESOURCE_USER_DEACTIVATED_ERROR = "UE-100";
  
	private ErrorCodes() {
	}
	
}
