/*
 * Maps the Resource Manager's error codes to readable text. A static initializer fills one shared
 * HashMap when the class loads, and getErrorMessage looks a code up in it. The map is written only
 * inside the private initializer, so afterwards it is only read. ResourceValidator throws the
 * codes from ErrorCodes, and this class turns them into text for display.
 */
package com.sysavio.workflow.resourcemanager.util;

import java.util.HashMap;
import java.util.Map;

public class ErrorMessages {
	
	/**
	 * Keyed by the ErrorCodes string constants; putting the same code twice would silently replace
	 * the earlier text with the later one.
	 */
	private final static Map<String, String> errorMessages = 
	  new HashMap<String, String>();
	
	static {
	  // Runs once, during class initialization, so the map is full before any getErrorMessage call
	  // can read it.
	  initializeErrorMessages();
	}
	
	/**
	 * Private so the class is used only through its static lookup.
	 */
	private ErrorMessages() {
	}
	
	/**
	 * Returns null for any code with no entry, including null itself, since HashMap accepts a null
	 * key that is never stored here; callers must handle a null message.
	 */
	public static String getErrorMessage(final String errorCode) {
	  String message = errorMessages.get(errorCode);
	  return message;
	}
	
	private static void initializeErrorMessages() {
	  // Reused for every pair, so each entry follows the same three steps: set the code, set the
	  // text, put it in the map.
	  String code = null;
	  String message = null;
	  
	  // Entries follow the prefixes of ErrorCodes in turn: FE, then DO, VR, AE and QE.
	  code = ErrorCodes.INVALID_ENTITY_KEY;
	  message = "The Resource Entity Key specified to find the Resource Entity does not exist.";
	  errorMessages.put(code, message);
	  
    code = ErrorCodes.DATA_OPERATION_ERROR;
    message = "Failed to perform the Data Operation.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.INVALID_RESOURCE;
    message = "The Resource being validated cannot be null.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.INVALID_RESOURCE_TYPE;
    message = "The Resource Type is not defined.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.BLANK_CONNECTION_STRING;
    message = "The Resource Connection String cannot be blank.";
    errorMessages.put(code, message);

    code = ErrorCodes.INVALID_CONNECTION_STRING;
    message = "The Resource Connection String specified does not match the expected Resource Connection Type.";
    errorMessages.put(code, message);

    code = ErrorCodes.MISSING_RESOURCE_GROUP;
    message = "The Resource must belong to at least one Resource Group.";
    errorMessages.put(code, message);

    code = ErrorCodes.INVALID_RESOURCE_GROUP;
    message = "The Resource cannot belong to a Resource Group of a different Resource Type.";
    errorMessages.put(code, message);

    // Placed ahead of BLANK_RESOURCE_NAME; insertion order has no effect because lookups go by
    // key.
    code = ErrorCodes.RESOURCE_FUNCTIONAL_TYPE_MISMATCH;
    message = "The Resource Functional Type does not match the Functional Type of the Resource Groups to which it belongs.";
    errorMessages.put(code, message);

    code = ErrorCodes.DIFFERENT_PROTECTION_KEYS_ERROR;
    message = "The Resource contains Resource Groups for which the Protection Keys are not identical.";
    errorMessages.put(code, message);

    code = ErrorCodes.BLANK_RESOURCE_NAME;
    message = "The Resource Name cannot be blank.";
    errorMessages.put(code, message);

  	code = ErrorCodes.BLANK_HEARTBEAT_CONNECTION_STRING;
    message = "The Resource Heartbeat Connection String cannot be blank.";
    errorMessages.put(code, message);

    code = ErrorCodes.INVALID_HEARTBEAT_CONNECTION_STRING;
    message = "The Resource HeartBeat Connection String specified does not match the expected HeartBeat Connection Type.";
    errorMessages.put(code, message);

    // ResourceValidator adds this code when the frequency is null or below 1, and only when the
    // resource type has a heartbeat connection type.
    code = ErrorCodes.INVALID_HEARTBEAT_FREQUENCY;
    message = "The Resource Heartbeat Frequency must be greater than 0.";
    errorMessages.put(code, message);

    // ResourceValidator adds this only for negative values; zero passes and means no limit on
    // users.
    code = ErrorCodes.INVALID_MAX_CONCURRENT_USERS;
    message = "The maxiumum number of Concurrent Users for the Resource must be greater than 0 or 0 for infinite users.";
    errorMessages.put(code, message);

    // Matches the validator's check, which accepts only ONLINE or OFFLINE and rejects null or any
    // other state.
    code = ErrorCodes.INVALID_ADMINISTRATION_STATE;
    message = "The Administration State can only be Offline or Online.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.UNIQUE_RESOURCE_NAME_ERROR;
    message = "The Resource Name must be unique for all Resources.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.CHANGED_RESOURCE_TYPE_ERROR;
    message = "The Resource Type cannot be changed for an existing Resource.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.UNIQUE_RESOURCE_CONNECTION_STRING_ERROR;
    message = "The Connection String must be unique for all Resources with matching Resource Types.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.INVALID_RESOURCE_CREATION_ID;
    message = "The Resource Id must be set to the default value when creating a new Resource.";
    errorMessages.put(code, message);
    
    code = ErrorCodes.INACTIVE_RESOURCE_TYPE_ERROR;
    message = "The Resource must belong to a Resource Type that is active.";
    errorMessages.put(code, message);
    
  	code = ErrorCodes.RESOURCE_WITH_USERS_ERROR;
    message = "The Resource currently has users and cannot be modified / deleted.";
    errorMessages.put(code, message);

    code = ErrorCodes.RESOURCE_NOT_OFFLINE_ERROR;
    message = "The Resource Operational State is not Offline and cannot be modified / deleted.";
    errorMessages.put(code, message); 

    code = ErrorCodes.RESOURCE_ADMIN_STATE_NOT_OFFLINE_ERROR;
    message = "The Resource Administration State is not Offline and cannot be modified / deleted.";
    errorMessages.put(code, message); 
    
    code = ErrorCodes.QUEUE_ITEM_DOES_NOT_EXIST_ERROR;
    message = "The workorder you wanted to move is not in the queue any longer.";
    errorMessages.put(code, message);
	}
}
