package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.core.licensing.InvalidLicenseException;
import com.sysavio.workflow.core.licensing.LicenseManager;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.util.ResourceValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * The ResourceManagerValidator is responsible for validating Resource properties, checking whether a Resource 
 * may be modified, and checking the Resource limits of the License.
 * 
 */
final class ResourceManagerValidator {

	private static final String DELETE_OPERATION = "delete";
	private static final String UPDATE_OPERATION = "update";
	private static final String SYSTEM_RESOURCES = "systemResources";
	private static final String HUMAN_RESOURCE = "humanResource";	
	private ResourceManagerContext context;
	
	/**
	 * @param context - Contains all the services that the Resource Manager needs to perform Resource Locking.
	 */
	ResourceManagerValidator(ResourceManagerContext context) {
		this.context = context;
	}

	/**
	 * Makes sure that all valid Errors are collected and thrown when the Resource Properties have been 
	 * validated.
	 * @param resource - The resource to validate its properties.
	 * @throws ValidationException - If any of the properties in the Resource are not valid.
	 */
	void validateResourceProperties(Resource resource) throws ValidationException {
		// ResourceValidator runs first and may throw on its own. The checks below then collect
		// every error code and throw them together in one ValidationException.
		ResourceValidator.validateResource(resource);
		List<String> errorList = new ArrayList<String>();
		
		// Check for Resources with the same Name
		String name = resource.getName();
		for (ResourceContainer container : context.resources.values()) {
			Resource containedResource = container.getResource();
			// The equals check skips the resource's own cached entry, so saving a resource under
			// its current name is not a duplicate. At most one VR-200 is added.
			if(!containedResource.equals(resource) && name.equals(containedResource.getName())) {
				errorList.add("VR-200");
				break;
			}
		}
		
		// Check if Resource is being updated with a different type
		if(resource.getId() != -1L) {
			ResourceContainer container = context.resources.get(resource.getId());
			Resource containedResource = container.getResource();
			if(!resource.getResourceType().equals(containedResource.getResourceType())) {
				errorList.add("VR-201");
			}
		}else{ // Check if the resourceType of this resource exists in the cache
			long resourceTypeId = resource.getResourceType().getId();
			if(!context.resourceTypes.containsKey(resourceTypeId)){
				errorList.add("VR-204");
			}
		}
		
		// Check for Resources with the same ConnectionString
		String connectionString = resource.getConnectionString();
		for (ResourceContainer resourceContainer : context.resources.values()) {
			Resource otherResource = resourceContainer.getResource();
			if(!resource.equals(otherResource) && connectionString.equals(otherResource.getConnectionString())) {
				errorList.add("VR-202");
				break;
			}
		}

		if(errorList.size() > 0) {
			ValidationException ve = new ValidationException();
			ve.setErrorCodes(errorList);
			throw ve;
		}
	}
	
	/**
	 * Validates that a Resource Object is ready for modification (update or delete). This means that it must not currently be in use, and it must 
	 * have an Offline Administrative and Offline Operational state.
	 * @param resourceId - The RS id of the Resource to be modified.
	 * @param isUpdate - Whether the modification is an update, since the rules are slightly different (a Resource can be set to Inactive and deleted).
	 * @throws ActionException - If the Resource cannot be modified due to one of the conditions previously mentioned.
	 * @throws FinderException - If the Resource with the same id as a unique identifier cannot be found in the cache.
	 */
	void validateResourceForModification(long resourceId, boolean isUpdate) throws ActionException, FinderException {
		
		ResourceContainer container = context.resources.get(resourceId);
		String operation = (isUpdate) ? UPDATE_OPERATION : DELETE_OPERATION;
		
		if(container == null) {
			String msg = "Could not " + operation + " Resource with id=" + resourceId + ", no such Resource exists.";
			throw new FinderException(msg);
		}
		
		Resource resource = container.getResource();
		
		// Check that the Resource is not in use
		if(resource.getUserCount() != 0) {
			int userCount = resource.getUserCount();
			String msg = "Could not " + operation + " Resource: " + resource.getName() + 
						", the Resource currently has " + userCount + " users.";
			throw new ActionException(msg, "AE-100");
		}
		
		// An update needs an OFFLINE operational state. A delete also accepts INACTIVE or INVALID.
		boolean validOpState = ResourceState.OFFLINE == resource.getOperationalState() 
							|| (ResourceState.INACTIVE == resource.getOperationalState() && !isUpdate)
							|| (ResourceState.INVALID == resource.getOperationalState() && !isUpdate);
		
		boolean validAdminState = ResourceState.OFFLINE == resource.getAdministrationState() 
								|| (ResourceState.INACTIVE == resource.getOperationalState() && !isUpdate)
								|| (ResourceState.INVALID == resource.getOperationalState() && !isUpdate);
		
		if(!validOpState) {
			String msg = "Could not " + operation + " Resource: " + resource.getName() + ", the Operational State is not Offline.";
			throw new ActionException(msg, "AE-102");
		}
		
		if(!validAdminState) {
			String msg = "Could not " + operation + " Resource: " + resource.getName() + ", the Administration State is not Offline.";
			throw new ActionException(msg, "AE-103");
		}
		
	}
	
	/**
	 * Gets the Number of License Resources (either SYSTEM_RESOURCES, or HUMAN_RESOURCE).
	 * @param resourceCategory - Either the SYSTEM_RESOURCES or HUMAN_RESOURCE constants.
	 * @return The number of resources that the License supports.
	 * @throws InvalidLicenseException - If the License specifies a negative number for the Resource Category.
	 */
	int getNumOfLicResources(String resourceCategory) throws InvalidLicenseException { 
		
		int result = -1;
					
		LicenseManager licManager = LicenseManager.getInstance();
		String resourceEntry = licManager.getObject(resourceCategory);
		
		// A missing or blank entry means no limit. It is returned as Integer.MAX_VALUE, so every
		// count comparison passes. A value such as " 5 " trims to 5. Text that is not an integer
		// makes parseInt throw NumberFormatException rather than InvalidLicenseException.
		if(resourceEntry == null || resourceEntry.trim().length() == 0) {
			// A missing entry means there is no limit
			return Integer.MAX_VALUE;
		}else{
			result = Integer.parseInt(resourceEntry.trim());
		}
		
		if(result < 0) {
			throw new InvalidLicenseException("Invalid License for " + resourceCategory + " - non-negative value must be specified");
		}
		
		return result;
	}
	
	/**
	 * Checks the License in Operation to verify if the Resource Type of the Resource specified hasn't
	 * been exceeded.
	 * @param resource - Resource to check the License for.
	 * @throws ValidationException - If the Resource is null, the License is invalid, or the number of 
	 * Resources allowed for the Resource Type of the Resource specified has been reached.
	 */
	void checkLicense(Resource resource) throws ValidationException {
		
		ValidationException ve = new ValidationException();
		
		if(resource == null) {
			ve.addErrorCode("VR-100");
			throw ve;
		}
		
		String systemId = resource.getResourceType().getSystemId();
		
		// "PM" resources never count against either limit.
		if(systemId.equals("PM")) {
			return;
		}
		
		int availSystemRes = 0;
		int availHumanRes = 0;
		
		try {
			availSystemRes = getNumOfLicResources(SYSTEM_RESOURCES);
			availHumanRes = getNumOfLicResources(HUMAN_RESOURCE);			
		} catch (InvalidLicenseException e) {
			// A negative license value is reported as VR-300 instead of propagating.
			ve.addErrorCode("VR-300");
			throw ve;
		}
		
		
		// The counts come from the last cacheResources run. This check does not change them.
		int sysResCount = context.getNumOfActiveSystemResources();
		int humanResCount = context.getNumOfActiveHumanResources();
		
		// With availHumanRes = 5 and 5 already counted, another "04" resource fails with VR-301.
		// Every other type is checked against the system limit.
		if(systemId.equals("04")) {
				
			if(humanResCount >= availHumanRes) {
				ve.addErrorCode("VR-301");
				throw ve;
			}
			
		}else if(sysResCount >= availSystemRes) {
			ve.addErrorCode("VR-302");
			throw ve;
		}
	}
	
}
