/*
 * Maps each resource-manager error code string to a user-facing message, using a static HashMap
 * that the static initializer creates and fills once. After class initialization the map is only
 * read, through getErrorMessage, so callers need no setup before looking up a message. Messages
 * are keyed by the constants in ErrorCodes, so a caller holding codes, for example from a failed
 * validation, can turn each into display text.
 */
package com.sysavio.workflow.resourcemanager.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The Error Messages class is utilized for storing the errror messages associated with error codes
 */
public class ErrorMessages {

    /**
     * Keyed by ErrorCodes constant values; written only during class initialization by
     * initializeErrorMessages, never afterwards.
     */
    private static final Map<String, String> ERROR_MESSAGES;

    static {
        // The map must be assigned before initializeErrorMessages runs, since that method writes
        // into it; swapping these two lines would raise a NullPointerException during class
        // initialization and leave the class unusable.
        ERROR_MESSAGES = new HashMap<String, String>();
        initializeErrorMessages();
    }

    /**
     * All members are static; the private constructor stops instances from being created.
     */
    private ErrorMessages() {
    }

    /**
     * Returns the Error Message associated with an Error Code
     * @param errorCode - The Error Code for which an Error Message is to be returned
     * @return An Error Message
     */
    public static String getErrorMessage(String errorCode) {
        // HashMap.get yields null for any code without an entry, including a null code and codes
        // such as VR-301, VR-302 and UE-100 that initializeErrorMessages never registers, so
        // callers must handle a null message.
        String message = ERROR_MESSAGES.get(errorCode);
        return message;
    }

    /**
     * Registers one message per code, reusing code and message for every pair. Because all
     * ErrorCodes constants are distinct strings, no put overwrites an earlier one, but a new code
     * added to ErrorCodes gets a message only if a matching pair is added here.
     */
    private static void initializeErrorMessages() {
        String code  = null;
        String message = null;

        // Codes are grouped as in ErrorCodes: lookup (FE), data operation (DO), validation (VR),
        // state (AE) and queue (QE); registration order has no effect on lookups.
        code = ErrorCodes.INVALID_ENTITY_KEY;
        message = "The Resource Entity Key specified to find the Resource Entity does not exist.";
        ERROR_MESSAGES.put(code, message);
        
        code = ErrorCodes.DATA_OPERATION_ERROR;
        message = "Failed to perform the Data Operation.";
        ERROR_MESSAGES.put(code, message);

        code = ErrorCodes.INVALID_RESOURCE;
        message = "The Resource being validated cannot be null.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_RESOURCE_TYPE;
        message = "The Resource Type is not defined.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.BLANK_CONNECTION_STRING;
        message = "The Resource Connection String cannot be blank.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_CONNECTION_STRING;
        message = "The Resource Connection String specified does not match the expected Resource Connection Type.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.MISSING_RESOURCE_GROUP;
        message = "The Resource must belong to at least one Resource Group.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_RESOURCE_GROUP;
        message = "The Resource cannot belong to a Resource Group of a different Resource Type.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.RESOURCE_FUNCTIONAL_TYPE_MISMATCH;
        message = "The Resource Functional Type does not match the Functional Type of the Resource Groups to which it belongs.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.DIFFERENT_PROTECTION_KEYS_ERROR;
        message = "The Resource contains Resource Groups for which the Protection Keys are not identical.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.BLANK_RESOURCE_NAME;
        message = "The Resource Name cannot be blank.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.BLANK_HEARTBEAT_CONNECTION_STRING;
        message = "The Resource Heartbeat Connection String cannot be blank.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_HEARTBEAT_CONNECTION_STRING;
        message = "The Resource HeartBeat Connection String specified does not match the expected HeartBeat Connection Type.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_HEARTBEAT_FREQUENCY;
        message = "The Resource Heartbeat Frequency must be greater than 0.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_MAX_CONCURRENT_USERS;
        // This text treats 0 as unlimited users, which agrees with ResourceValidator, where only
        // values below 0 are flagged.
        message = "The maxiumum number of Concurrent Users for the Resource must be greater than 0 or 0 for infinite users.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_ADMINISTRATION_STATE;
        message = "The Administration State can only be Offline or Online.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.UNIQUE_RESOURCE_NAME_ERROR;
        message = "The Resource Name must be unique for all Resources.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.CHANGED_RESOURCE_TYPE_ERROR;
        message = "The Resource Type cannot be changed for an existing Resource.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.UNIQUE_RESOURCE_CONNECTION_STRING_ERROR;
        message = "The Connection String must be unique for all Resources with matching Resource Types.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INVALID_RESOURCE_CREATION_ID;
        message = "The Resource Id must be set to the default value when creating a new Resource.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.INACTIVE_RESOURCE_TYPE_ERROR;
        message = "The Resource must belong to a Resource Type that is active.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.RESOURCE_WITH_USERS_ERROR;
        message = "The Resource currently has users and cannot be modified / deleted.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.RESOURCE_NOT_OFFLINE_ERROR;
        message = "The Resource Operational State is not Offline and cannot be modified / deleted.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.RESOURCE_ADMIN_STATE_NOT_OFFLINE_ERROR;
        message = "The Resource Administration State is not Offline and cannot be modified / deleted.";
        ERROR_MESSAGES.put(code, message);
        code = ErrorCodes.QUEUE_ITEM_DOES_NOT_EXIST_ERROR;
        message = "The workorder you wanted to move is not in the queue any longer.";
        ERROR_MESSAGES.put(code, message);
    }
}
