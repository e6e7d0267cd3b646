/*
 * Reads a resource once into display fields: its id, name, type name, both states as text, and its
 * current and maximum user counts. The page reads these through getters, and toString gives the
 * name.
 */
package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.io.Serializable;

/**
 * A resource of a resource group as the group's page lists it: name, type and states, and how
 * many of its connections are in use.
 */
public class ResourceDisplay implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;
    private String name;
    private String resourceType;
    private String administrationState;
    private String operationalState;
    private int userCount;
    private int maxConcurrentUsers;

    public ResourceDisplay(Resource resource) {
        this.id = resource.getId();
        this.name = resource.getName();
        // A resource without a type gets a null type name rather than failing.
        this.resourceType = resource.getResourceType() == null ? null : resource.getResourceType().getName();
        // String.valueOf turns each state into text; if the getter returns an object, a null state
        // becomes the text "null".
        this.administrationState = String.valueOf(resource.getAdministrationState());
        this.operationalState = String.valueOf(resource.getOperationalState());
        this.userCount = resource.getUserCount();
        this.maxConcurrentUsers = resource.getMaxConcurrentUsers();
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getAdministrationState() {
        return administrationState;
    }

    public String getOperationalState() {
        return operationalState;
    }

    public int getUserCount() {
        return userCount;
    }

    public int getMaxConcurrentUsers() {
        return maxConcurrentUsers;
    }

    /**
     * Lists or selects that print the object show the resource's name.
     */
    public String toString() {
        return name;
    }
}
