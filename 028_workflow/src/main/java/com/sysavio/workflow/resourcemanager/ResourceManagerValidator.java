/*
 * Validates resources held in a shared ResourceManagerContext before they are stored, changed,
 * removed or counted against a license. The property checks read the context's resource and
 * resource-type maps and gather every failing rule code into one ValidationException. The
 * modification check looks a resource up by id and throws at the first failed rule. The license
 * check compares active counts with the limits kept in the context.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.resourcemanager.util.ResourceValidator;

import java.util.ArrayList;
import java.util.List;

final class ResourceManagerValidator {
    
    /**
     * Shared context whose resources map is keyed by resource id and read by each check here.
     */
    private ResourceManagerContext context;
    
    /**
     * Word placed in error messages, so one method can report both update and delete failures.
     */
    private final static String UPDATE_OPERATION = "update";

    private final static String DELETE_OPERATION = "delete";

    ResourceManagerValidator(ResourceManagerContext context) {
        this.context = context;
    }
    
    /**
     * Runs the basic ResourceValidator checks first; if they throw, nothing below runs. It then
     * collects codes for a duplicate name, a changed or unknown type and a duplicate connection
     * string, and throws once with every code found. With no codes it returns normally.
     */
    void validateResourceProperties(Resource resource) throws ValidationException {
        ResourceValidator.validateResource(resource);
        
        List<String> errorList = new ArrayList<String>();
        String name = resource.getName();
        Resource containedResource;
        
        // check duplicate name
        for (ResourceContainer container : this.context.resources.values()) {
            containedResource = container.getResource();
            // Skipping the resource itself lets a stored resource keep its own name. The loop
            // stops at the first clash, so VR-200 appears at most once.
            if(!containedResource.equals(resource)) {
                if (name.equals(containedResource.getName())) {
                    errorList.add("VR-200");
                    break;
                }
            }
        }
        
        // check changing type
        if (resource.getId() != -1) {
            ResourceContainer container = this.context.resources.get(resource.getId());
            containedResource = container.getResource();
            if (!resource.getResourceType().equals(containedResource.getResourceType())) {
                errorList.add("VR-201");
            }
        }
        else {
            // if id is -1, the resource type must be known to the resource manager
            long typeId = resource.getResourceType().getId();
            if (!this.context.resourceTypes.containsKey(typeId)) {
                errorList.add("VR-204");
            }                
        }
            
        // check duplicate connection string
        Resource tempRes;
        String connString = resource.getConnectionString();
        for (ResourceContainer resourceContainer : this.context.resources.values()) {
            tempRes = resourceContainer.getResource();
            // As with names, the resource itself is excluded, so validating an unchanged stored
            // resource does not report its own connection string.
            if(!resource.equals(tempRes)) {
                if (connString.equals(tempRes.getConnectionString())) {
                    errorList.add("VR-202");
                    break;
                }
            }
        }

        if (errorList.size() > 0) {
            ValidationException ve = new ValidationException();
            ve.setErrorCodes(errorList);
            throw ve;
        }
    }
    
    /**
     * Checks, in order, that the resource exists, has no users, and is in an allowed operational
     * state and then administration state. It throws at the first failure, so later checks are
     * skipped.
     */
    void validateResourceForModification(long resourceId, boolean isUpdate) throws ActionException, FinderException {
        ResourceContainer container;
        Resource resource;

        container = this.context.resources.get(resourceId);

        String operation = isUpdate ? UPDATE_OPERATION : DELETE_OPERATION;
        if (container == null) {
            String msg = "Could not " + operation
                    + " Resource with id=" + resourceId
                    + ", no such Resource exists.";
            throw new FinderException(msg);
        }

        resource = container.getResource();
        // Any user count other than zero blocks both operations; for example, a resource with 2
        // users gets AE-100.
        if (resource.getUserCount() != 0) {
            int userCount = resource.getUserCount();
            String msg = "Could not " + operation + " Resource: " + resource.getName()
                    + ", the Resource currently has " + userCount + " users.";
            throw new ActionException(msg, "AE-100");
        }

        // An update needs the operational state OFFLINE; a delete also accepts INACTIVE or
        // INVALID.
        boolean validOpState = ResourceState.OFFLINE == resource.getOperationalState()
                || (ResourceState.INACTIVE == resource.getOperationalState()
                        && !isUpdate)
                || (ResourceState.INVALID == resource.getOperationalState()
                        && !isUpdate);
        
        // For an update the last two clauses are false, so only an administration state of OFFLINE
        // passes.
        boolean validAdminState = ResourceState.OFFLINE == resource.getAdministrationState()
                || (ResourceState.INACTIVE == resource.getOperationalState()
                && !isUpdate)
                || (ResourceState.INVALID == resource.getOperationalState()
                && !isUpdate);

        if (!validOpState) {
            String msg = "Could not " + operation + " Resource: " + resource.getName()
                    + ", the Operational State is not Offline.";
            throw new ActionException(msg, "AE-102");
        }
        
        if (!validAdminState) {
            String msg = "Could not " + operation + " Resource: " + resource.getName()
                    + ", the Administration State is not Offline.";
            throw new ActionException(msg, "AE-103");
        }
    }
    
    /**
     * Checks that one more active resource of its kind fits within the context's limit, throwing a
     * ValidationException with a single code otherwise.
     */
    void checkLicense(Resource resource) throws ValidationException {
        ValidationException ve = new ValidationException();
        
        if (resource == null) {
            ve.addErrorCode("VR-100");
            throw ve;
        }

        String systemId = resource.getResourceType().getSystemId();
        int availSystemRes = this.context.systemResourceLimit;
        int availHumanRes = this.context.humanResourceLimit;
        int sysResCount = this.context.getNumOfActiveSystemResources();
        int humanResCount = this.context.getNumOfActiveHumanResources();

        // Types with system id "04" count against the human limit and all others against the
        // system limit. The >= test rejects when the count already equals the limit; for example,
        // a limit of 10 with 10 active resources gives VR-301.
        if (systemId.equals("04")) {
            if (humanResCount >= availHumanRes) {
                ve.addErrorCode("VR-301");
                throw ve;
            }
        }
        else {
            if (sysResCount >= availSystemRes) {
                ve.addErrorCode("VR-302");
                throw ve;
            }
        }
    }
}
