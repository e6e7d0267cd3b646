/*
 * Checks a Resource before it is added or updated and reports every broken rule at once instead of
 * stopping at the first. validateResource runs seven private checks in a fixed order, each
 * appending ErrorCodes constants to one ValidationException's list, and throws only when that list
 * is non-empty; a null resource throws at once with just VR-100. The checks also normalize the
 * resource in place, trimming text fields and clearing heartbeat fields when no heartbeat
 * connection type applies.
 */
package com.sysavio.workflow.resourcemanager.util;

import com.sysavio.workflow.resourcemanager.ValidationException;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.List;
import java.util.Set;

/**
 * The Resource Validator class is responsible for performing validation on Resources being added / updated
 * to the Resource Manager.
 */
public final class ResourceValidator {

    private ResourceValidator() {
    }

    /**
     * Validates the specififed Resource and throws a Validation Exception if the Resource is invalid.
     * @param resource - The Resource to be validated.
     * @throws ValidationException when the Resource is invalid.
     */
    public static void validateResource(Resource resource) throws ValidationException {
        // Each check appends to the list from getErrorCodes and the size test below reads it
        // again, so codes come out in check order.
        ValidationException ve = new ValidationException();
        
        if(resource == null) {
            ve.addErrorCode(ErrorCodes.INVALID_RESOURCE);
            throw ve;
        }

        // A missing type is reported once here; later checks null-check the type themselves and
        // skip type-dependent rules instead of adding more codes.
        validateResourceType(resource, ve.getErrorCodes());
        validateResourceGroups(resource, ve.getErrorCodes());
        validateName(resource, ve.getErrorCodes());
        validateConnectionString(resource, ve.getErrorCodes());
        validateHeartBeatProperties(resource, ve.getErrorCodes());
        validateMaxConcurrentUsers(resource, ve.getErrorCodes());
        validateAdministrationState(resource, ve.getErrorCodes());

        // No codes means the resource is valid; it returns normally but keeps any trimming or
        // heartbeat clearing done above.
        if(ve.getErrorCodes().size() > 0) {
            throw ve;
        }
    }

    /**
     * Trims and writes back the name before testing it, so " pump " is stored as "pump" and an
     * all-space name fails as blank (VR-106).
     */
    private static void validateName(Resource resource, List<String> errorList) {
        String name = resource.getName();
        if(name != null) {
            name = name.trim();
            resource.setName(name);
        }
        if((name == null) || (name.length() == 0)) {
            errorList.add(ErrorCodes.BLANK_RESOURCE_NAME);
        }
    }

    private static void validateResourceType(Resource resource, List<String> errorList) {
        ResourceType resourceType = resource.getResourceType();
        if(resourceType == null) {
            errorList.add(ErrorCodes.INVALID_RESOURCE_TYPE);
        }
    }

    /**
     * Blank and format errors exclude each other: a blank string gets only VR-102, and the format
     * check (VR-103) runs only when a type exists to supply the expected connection type.
     */
    private static void validateConnectionString(Resource resource, List<String> errorList) {
        String connectionString = resource.getConnectionString();
        ResourceType type = resource.getResourceType();
        ResourceConnectionType connectionType = (type == null) ? null : type.getConnectionType();

        if(connectionString != null) {
            connectionString = connectionString.trim();
            resource.setConnectionString(connectionString);
        }
        if((connectionString == null) || (connectionString.length() == 0)) {
            errorList.add(ErrorCodes.BLANK_CONNECTION_STRING);
        } else if(type != null) {
            boolean isValid = ResourceConnectionTypeValidator.validateConnectionString(connectionString, connectionType);
            if(!isValid) {
                errorList.add(ErrorCodes.INVALID_CONNECTION_STRING);
            }
        }
    }

    private static void validateResourceGroups(Resource resource, List<String> errorList) {
        Set<ResourceGroup> groups = resource.getResourceGroups();
        // A null or empty set yields VR-104 and skips the three group rules, which all need at
        // least one group.
        if((groups == null) || (groups.size() <= 0)) {
            errorList.add(ErrorCodes.MISSING_RESOURCE_GROUP);
        } else {
            if(resource.getResourceType() != null) {
                ResourceType resourceType = resource.getResourceType();
                // Each rule breaks at its first mismatch, so it adds its code at most once however
                // many groups differ.
                for(ResourceGroup group : groups) {
                    if(!resourceType.equals(group.getResourceType())) {
                        errorList.add(ErrorCodes.INVALID_RESOURCE_GROUP);
                        break;
                    }
                }
            }

            // Null and blank normalize to the same value; other values compare exactly, so "Pump"
            // versus "pump" or "Pump " versus "Pump" is a mismatch.
            String functionalType = standardizeFunctionalType(resource.getFunctionalType());
            for(ResourceGroup group : groups) {
                String groupFunctionalType = standardizeFunctionalType(group.getFunctionalType());
                if(!functionalType.equals(groupFunctionalType)) {
                    errorList.add(ErrorCodes.RESOURCE_FUNCTIONAL_TYPE_MISMATCH);
                    break;
                }
            }

            // Any group can serve as the reference since the set is non-empty here; keys 4, 4 and
            // 7, for example, give VR-113.
            int masterProtectionKeyId = groups.iterator().next().getProtectionKeyId();
            for(ResourceGroup group : groups) {
                if(masterProtectionKeyId != group.getProtectionKeyId()) {
                    errorList.add(ErrorCodes.DIFFERENT_PROTECTION_KEYS_ERROR);
                    break;
                }
            }
        }
    }
    
    private static String standardizeFunctionalType(String functionalTypeValue) {
        String standardizedValue = "";
        // Null and whitespace-only values become the empty string; other values are returned
        // untrimmed.
        if((functionalTypeValue == null) || (functionalTypeValue.trim().length() <= 0)) {
            standardizedValue = "";
        } else {
            standardizedValue = functionalTypeValue;
        }
        return standardizedValue;
    }

    private static void validateHeartBeatProperties(Resource resource, List<String> errorList) {
        ResourceType type = resource.getResourceType();
        String hbConnectionString = resource.getHeartbeatConnectionString();
        ResourceConnectionType connectionType = (type == null) ? null : type.getHeartbeatConnectionType();
        Long frequency = resource.getHeartbeatFrequency();

        // With no type, or a type lacking a heartbeat connection type, heartbeat settings are
        // discarded and no heartbeat code is added, even if a frequency was supplied.
        if(connectionType == null) {
            //no heart beat connection type, thus no heart beats
            //to know a resource is active
            resource.setHeartbeatFrequency(null);
            resource.setHeartbeatConnectionString(null);
            return;
        }

        if(hbConnectionString != null) {
            hbConnectionString = hbConnectionString.trim();
            resource.setHeartbeatConnectionString(hbConnectionString);
        }
        if((hbConnectionString == null) || (hbConnectionString.trim().length() == 0)) {
            errorList.add(ErrorCodes.BLANK_HEARTBEAT_CONNECTION_STRING);
        } else {
            boolean isValid = ResourceConnectionTypeValidator.validateConnectionString(hbConnectionString, connectionType);
            if(!isValid) {
                errorList.add(ErrorCodes.INVALID_HEARTBEAT_CONNECTION_STRING);
            }
        }

        // When heartbeats apply, null or 0 gives VR-109, while 1 or more passes.
        if((frequency == null) || (frequency < 1)) {
            errorList.add(ErrorCodes.INVALID_HEARTBEAT_FREQUENCY);
        }
    }

    private static void validateMaxConcurrentUsers(Resource resource, List<String> errorList) {
        int maxConcurrentUsers = resource.getMaxConcurrentUsers();
        // 0 is accepted, matching the message's meaning of unlimited; -1 gives VR-110.
        if(maxConcurrentUsers < 0) {
            errorList.add(ErrorCodes.INVALID_MAX_CONCURRENT_USERS);
        }
    }

    private static void validateAdministrationState(Resource resource, List<String> errorList) {
        ResourceState adminState = resource.getAdministrationState();
        // A null state also fails, since it equals neither constant.
        if((adminState != ResourceState.ONLINE) && (adminState != ResourceState.OFFLINE)) {
            errorList.add(ErrorCodes.INVALID_ADMINISTRATION_STATE);
        }
    }
}
