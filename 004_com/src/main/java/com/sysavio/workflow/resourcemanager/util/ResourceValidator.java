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
 * Final static Validator that makes sure that the Resource is not null and is valid before
 * processing the data operation.  {@see ResourceConnectionTypeValidator for information
 * about the validation rules per connection type}
 * 
 */
public final class ResourceValidator {

  private ResourceValidator() {
  }

  public static void validateResource(Resource resource) throws ValidationException {
    ValidationException ve = new ValidationException();
    if (resource == null) {
      ve.addErrorCode(ErrorCodes.INVALID_RESOURCE);
      throw ve;
    }
    validateResourceType(resource, ve.getErrorCodes());
    validateResourceGroups(resource, ve.getErrorCodes());
    validateName(resource, ve.getErrorCodes());
    validateConnectionString(resource, ve.getErrorCodes());
    validateHeartBeatProperties(resource, ve.getErrorCodes());
    validateMaxConcurrentUsers(resource, ve.getErrorCodes());
    validateAdministrationState(resource, ve.getErrorCodes());
    if (ve.getErrorCodes().size() > 0) {
      throw ve;
    }
  }

  /**
   * Validates the name of the given Resource; the name must not be blank. This method will trim the
   * result getName() method, so if it isn't desired to store the Resource after calling this method
   * you must make sure you set the value back to the one that is expected.
   * 
   * @param Resource The Resource to validate the Name property for.
   * @param List<String> The list to add an error code to if the Name Validation fails.
   */
  private static void validateName(Resource resource, List<String> errorList) {
    String name = resource.getName();
    if (name != null) {
      name = name.trim();
      resource.setName(name);
    }
    if (name == null || name.length() == 0) {
      errorList.add(ErrorCodes.BLANK_RESOURCE_NAME);
    }
  }

  /**
   * Validates the ResourceType type of the given Resource; the type must be set.
   * @param Resource The Resource to validate the ResourceType property for.
   * @param List<String> The list to add an error code to if the ResourceType Validation fails.
   */
  private static void validateResourceType(Resource resource, List<String> errorList) {
    ResourceType resourceType = resource.getResourceType();
    if (resourceType == null) {
      errorList.add(ErrorCodes.INVALID_RESOURCE_TYPE);
    }
  }

  /**
   * Validates the Connection String of the given Resource; the connection string must not be blank.
   * This method will trim the result getConnectionString() method, so if it isn't desired to store
   * the Resource after calling this method you must make sure you set the value back to the one that
   * is expected.
   * 
   * @param Resource The Resource to validate the Connection String property for.
   * @param List<String> The list to add an error code to if the Connection String Validation fails.
   */
  private static void validateConnectionString(final Resource resource, final List<String> errorList) {
    String connectionString = resource.getConnectionString();
    ResourceType type = resource.getResourceType();
    // a missing type is already reported by validateResourceType
    ResourceConnectionType connectionType = (type != null) ? type.getConnectionType() : null;

    if (connectionString != null) {
      connectionString = connectionString.trim();
      resource.setConnectionString(connectionString);
    }

    if (connectionString == null || connectionString.length() == 0) {
      errorList.add(ErrorCodes.BLANK_CONNECTION_STRING);
    }
    else if (type != null) {
      boolean isValid =
        ResourceConnectionTypeValidator.validateConnectionString(connectionString, connectionType);
      if (!isValid) {
        errorList.add(ErrorCodes.INVALID_CONNECTION_STRING);
      }
    }

  }

  /**
   * Validates the Resource Group information of the given Resource; the groups must not be null or empty,
   * the Resource Type of all Resource Groups must match the Resource Type of the Resource, the Functional
   * Type of the Resource must match the Functional Type of each of the Resources Groups, and all
   * Resource Groups must have the same Protection Key.
   */
  private static void validateResourceGroups(final Resource resource, final List<String> errorList) {
    Set<ResourceGroup> groups = resource.getResourceGroups();

    if (groups == null || groups.size() <= 0) {
      errorList.add(ErrorCodes.MISSING_RESOURCE_GROUP);
      return; // no point continuing
    }
    // now that we know we have a group, verify that they are all of the same resourcetype
    validateResourceGroupsResourceType(resource, groups, errorList);
    // get a standard representation of the functional type for the resource
    String resourceFunctionalType = standardizeFunctionalType(resource.getFunctionalType());

    for (ResourceGroup group : groups) {
      String groupFunctionalType = standardizeFunctionalType(group.getFunctionalType());

      if (!resourceFunctionalType.equals(groupFunctionalType)) {
        errorList.add(ErrorCodes.RESOURCE_FUNCTIONAL_TYPE_MISMATCH);
        break;
      }
    }
    // all groups must have the same protection key
    final int masterProtectionKeyId = groups.iterator().next().getProtectionKeyId();
    for (final ResourceGroup group : groups) {
      if (masterProtectionKeyId != group.getProtectionKeyId()) {
        errorList.add(ErrorCodes.DIFFERENT_PROTECTION_KEYS_ERROR);
        break;
      }
    }
  }

  /**
   * Makes sure a functional type will be a string.  If it is null or blank,
   * it will be changed to an empty String.
   * @param functionalTypeValue The FunctionalType to validate.
   * @return String The standardized representation of the given functional type.
   */
  private static String standardizeFunctionalType(String functionalTypeValue) {
    String standardizedValue = "";
    if (functionalTypeValue != null && functionalTypeValue.trim().length() > 0) {
      standardizedValue = functionalTypeValue;
    }
    return standardizedValue;
  }


  private static void validateResourceGroupsResourceType(final Resource resource, final Set<ResourceGroup> groups,
      final List<String> errorList) {
    if (resource.getResourceType() == null) {
      return;
    }
    final ResourceType resourceType = resource.getResourceType();
    for (final ResourceGroup group : groups) {
      if (!resourceType.equals(group.getResourceType())) {
        errorList.add(ErrorCodes.INVALID_RESOURCE_GROUP);
        break;
      }
    }
  }

  /**
   * Validates the heartbeat properties of the Resource.  These properties are not required,
   * so if the Resource Type of the Resource says that there are no heartbeat properties then
   * the values of the resource are nulled out.  Otherwise the heartbeat connection string
   * and the frequency are validated.
   * 
   * @param resource The Resource to validate.
   * @param errorList The list to add any validation error codes to.
   */
  private static void validateHeartBeatProperties(final Resource resource, final List<String> errorList) {
    ResourceType type = resource.getResourceType();
    if (type == null) {
      // a missing type is already reported by validateResourceType
      return;
    }
    String hbConnectionString = resource.getHeartbeatConnectionString();
    ResourceConnectionType connectionType = type.getHeartbeatConnectionType();
    Long frequency = resource.getHeartbeatFrequency();
    if (type.getHeartbeatConnectionType() == null) {
      //No Heartbeat Validation required if no heartbeat type
      resource.setHeartbeatFrequency(null);
      resource.setHeartbeatConnectionString(null);
      return;
    }
    //Otherwise we will validate the properties
    if (hbConnectionString != null) {
      hbConnectionString = hbConnectionString.trim();
      resource.setHeartbeatConnectionString(hbConnectionString);
    }
    if (hbConnectionString == null || hbConnectionString.trim().length() == 0) {
      errorList.add(ErrorCodes.BLANK_HEARTBEAT_CONNECTION_STRING);
    }
    else {
      boolean isValid =
        ResourceConnectionTypeValidator.validateConnectionString(hbConnectionString, connectionType);
      if (!isValid) {
        errorList.add(ErrorCodes.INVALID_HEARTBEAT_CONNECTION_STRING);
      }
    }
    if (frequency == null || frequency < 1) {
      errorList.add(ErrorCodes.INVALID_HEARTBEAT_FREQUENCY);
    }
  }

  /**
   * Validates the max concurrent users property of the Resource.
   * This value has no relation to the Resource Type.  The value must be
   * at least 1 or can be 0 to indicate that this value should not be used.
   * 
   * @param resource The Resource to validate.
   * @param errorList The list to add any validation error codes to.
   */
  private static void validateMaxConcurrentUsers(final Resource resource, final List<String> errorList) {
    int maxConcurrentUsers = resource.getMaxConcurrentUsers();
    if (maxConcurrentUsers < 0) {
      errorList.add(ErrorCodes.INVALID_MAX_CONCURRENT_USERS);
    }
  }

  /**
   * Validates that the Resource's Administration State is either ONLINE or OFFLINE.  Otherwise
   * an error code is added.
   * 
   * @param resource The resource to be validated.
   * @param errorList The list of errors to add the validation error code to.
   */
  private static void validateAdministrationState(final Resource resource, final List<String> errorList) {
    ResourceState adminState = resource.getAdministrationState();
    if (adminState != ResourceState.ONLINE && adminState != ResourceState.OFFLINE) {
      errorList.add(ErrorCodes.INVALID_ADMINISTRATION_STATE);
    }
  }



}
