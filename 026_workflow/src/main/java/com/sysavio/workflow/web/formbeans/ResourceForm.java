/*
 * Holds one resource's form values as text, plus derived values for display. The derived values
 * are message keys for the admin and operational status and for both connection-string types, a
 * comma-separated list of group names, and a deletability flag. getOperationalStatus rewrites the
 * stored operational status in place when it matches an initialization or heartbeat error state
 * name, ignoring case and surrounding spaces. Because of that rewrite, the status key and the
 * deletability check both see the rewritten value. The two connection-type key getters share one
 * private lookup that compares a display name against ResourceConnectionType entries fetched by
 * fixed ids.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;

import java.util.Iterator;
import java.util.Set;

import org.springframework.util.StringUtils;

/**
 * Resource form
 */
public class ResourceForm extends BaseForm {

    private static final long serialVersionUID = 1L;

    /**
     * Every value below is kept as text, including heartBeatFrequency and maxConcurrentUsage;
     * nothing in this class parses or range-checks them.
     */
    private String id = null;
    private String resourceTypeId = null;
    private String resourceTypeName = null;
    /**
     * Starts as an empty array, unlike resourceGroupNames and selectedResourceGroups, which start
     * null, so callers reading those two before they are set get null.
     */
    private String[] resourceGroupIds = new String[] {};
    private String[] resourceGroupNames = null;
    private String name = null;
    private String userName = null;
    private String connectionString = null;
    /**
     * The two type fields are passed to getConnectionStringTypeLocalizedKey, which returns them
     * unchanged when they match no connection type's display name.
     */
    private String connectionStringType = "";
    private String heartBeatConnectionString = "";
    private String heartBeatConnectionStringType = "";
    private String heartBeatFrequency = null;
    private String maxConcurrentUsage = null;
    private String protectionKey = null;
    private String functionalType = null;
    /**
     * A new form starts with the admin status set to the ONLINE state name and the operational
     * status set to the OFFLINE state name; getCanBeDeleted needs both to equal the OFFLINE name.
     */
    private String adminStatus = ResourceState.ONLINE.getStateName();
    private String operationalStatus = ResourceState.OFFLINE.getStateName();
    private String[] selectedResources = new String[] {};
    private String[] selectedResourceGroups = null;
    private String adminStatusId = null;
    private String operationalStatusId = null;

    /**
     * Must be assigned before getResourceGroup is called, because that method iterates it without
     * a null check.
     */
    private Set<ResourceGroup> resourceGroups = null;

    /**
     * getOperationalStatus writes these values in place of the two error state names, and they
     * then become the suffix of the operational status message key.
     */
    private static final String INITIALIZATION_ERROR = "Initialization_Error";
    private static final String HEARTBEAT_ERROR = "Heartbeat_Error";

    /**
     * getConnectionStringTypeLocalizedKey returns one of these message keys when a display name
     * matches the email, URL or IP/port connection type.
     */
    private static final String DISPLAY_COONECTION_TYPE_IP = "resource.connection.type.ip";

    private static final String DISPLAY_COONECTION_TYPE_URL = "resource.connection.type.url";

    private static final String DISPLAY_COONECTION_TYPE_EMAIL = "resource.connection.type.email";

    /**
     * These are the ids passed to ResourceConnectionType.getById; the lookup tests them in the
     * order EMAIL, URL, IP_PORT, not in numeric order.
     */
    private static final int EMAIL = 3;

    private static final int URL = 1;

    private static final int IP_PORT = 2;

    private String resourceGroupId;
    
    private boolean  ignoreTimeout;

    /**
     * Starts true; only setValid changes it, and nothing in this class derives it from the field
     * values.
     */
    private boolean isValid = true;
    
    /**
     * @return the ignoreTimeout
     */
    public boolean getIgnoreTimeout() {
        return ignoreTimeout;
    }

    /**
     * @param ignoreTimeout
     *            the ignoreTimeout to set
     */
    public void setIgnoreTimeout(boolean ignoreTimeout) {
        this.ignoreTimeout = ignoreTimeout;
    }

    /**
     * @return the adminStatus
     */
    public String getAdminStatus() {
        return adminStatus;
    }

    /**
     * @param adminStatus
     *            the adminStatus to set
     */
    public void setAdminStatus(String adminStatus) {
        this.adminStatus = adminStatus;
    }

    /**
     * @return the connectionString
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * @param connectionString
     *            the connectionString to set
     */
    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getHeartBeatConnectionString() {
        return heartBeatConnectionString;
    }

    public void setHeartBeatConnectionString(String heartBeatConnectionString) {
        this.heartBeatConnectionString = heartBeatConnectionString;
    }

    /**
     * @return the heartBeatFrequency
     */
    public String getHeartBeatFrequency() {
        return heartBeatFrequency;
    }

    /**
     * @param heartBeatFrequency
     *            the heartBeatFrequency to set
     */
    public void setHeartBeatFrequency(String heartBeatFrequency) {
        this.heartBeatFrequency = heartBeatFrequency;
    }

    /**
     * @return the maxConcurrentUsage
     */
    public String getMaxConcurrentUsage() {
        return maxConcurrentUsage;
    }

    /**
     * @param maxConcurrentUsage
     *            the maxConcurrentUsage to set
     */
    public void setMaxConcurrentUsage(String maxConcurrentUsage) {
        this.maxConcurrentUsage = maxConcurrentUsage;
    }

    /**
     * @return the protectionKey
     */
    public String getProtectionKey() {
        return protectionKey;
    }

    /**
     * @param protectionKey
     *            the protectionKey to set
     */
    public void setProtectionKey(String protectionKey) {
        this.protectionKey = protectionKey;
    }

    /**
     * @return the resourceGroupIds
     */
    public String[] getResourceGroupIds() {
        return resourceGroupIds;
    }

    /**
     * @param resourceGroupIds
     *            the resourceGroupIds to set
     */
    public void setResourceGroupIds(String[] resourceGroupIds) {
        this.resourceGroupIds = resourceGroupIds;
    }

    /**
     * @return the resourceGroupNames
     */
    public String[] getResourceGroupNames() {
        return resourceGroupNames;
    }

    /**
     * @param resourceGroupNames
     *            the resourceGroupNames to set
     */
    public void setResourceGroupNames(String[] resourceGroupNames) {
        this.resourceGroupNames = resourceGroupNames;
    }

    /**
     * @return the resourceTypeName
     */
    public String getResourceTypeName() {
        return resourceTypeName;
    }

    /**
     * @param resourceTypeName
     *            the resourceTypeName to set
     */
    public void setResourceTypeName(String resourceTypeName) {
        this.resourceTypeName = resourceTypeName;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name
     *            the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the functionalType
     */
    public String getFunctionalType() {
        return functionalType;
    }

    /**
     * @param functionalType
     *            the functionalType to set
     */
    public void setFunctionalType(String functionalType) {
        this.functionalType = functionalType;
    }

    /**
     * @return the resourceTypeId
     */
    public String getResourceTypeId() {
        return resourceTypeId;
    }

    /**
     * @param resourceTypeId
     *            the resourceTypeId to set
     */
    public void setResourceTypeId(String resourceTypeId) {
        this.resourceTypeId = resourceTypeId;
    }

    /**
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * @return the operationalStatus, with error states normalized
     */
    public String getOperationalStatus() {
        // Trims the value and compares it ignoring case, then overwrites the field itself, so this
        // getter has a side effect. After one matching call the stored value is the constant, and
        // later reads, getLocalizedOperationalStatusKey and getCanBeDeleted all see it.
        // operationalStatus must not be null here, because trim is called on it. Any value that
        // does not match is returned as stored, untrimmed.
        if (ResourceState.INITIALIZATION_ERROR.getStateName().equalsIgnoreCase(
                operationalStatus.trim())) {
            operationalStatus = INITIALIZATION_ERROR;
        } else if (ResourceState.HEARTBEAT_ERROR.getStateName()
                .equalsIgnoreCase(operationalStatus.trim())) {
            operationalStatus = HEARTBEAT_ERROR;
        }
        return operationalStatus;
    }

    /**
     * @param operationalStatus
     *            the operationalStatus to set
     */
    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    /**
     * This prefix is shared by both status keys; the suffix is the status text exactly as held, so
     * the resulting key depends on its case.
     */
    private static final String RESOURCE_STATUS_KEY_PREFIX = "resource.status.";

    public String getLocalizedAdminStatusKey() {
        // Plain concatenation with no check, so a null admin status gives "resource.status.null".
        String key = RESOURCE_STATUS_KEY_PREFIX + getAdminStatus();
        return key;
    }

    public String getLocalizedOperationalStatusKey() {
        // Goes through getOperationalStatus, so a stored heartbeat error state name in any case
        // yields "resource.status.Heartbeat_Error".
        String key = RESOURCE_STATUS_KEY_PREFIX + getOperationalStatus();
        return key;
    }

    /**
     * @return the selectedResources
     */
    public String[] getSelectedResources() {
        return selectedResources;
    }

    /**
     * @param selectedResources
     *            the selectedResources to set
     */
    public void setSelectedResources(String[] selectedResources) {
        this.selectedResources = selectedResources;
    }

    /**
     * @return the resourceGroups
     */
    public Set<ResourceGroup> getResourceGroups() {
        return resourceGroups;
    }

    /**
     * @param resourceGroups
     *            the resourceGroups to set
     */
    public void setResourceGroups(Set<ResourceGroup> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }

    /**
     * Joins each group's name in the Set's iteration order; for example, groups named A and B give
     * "A, B", and an empty set gives an empty string.
     */
    public String getResourceGroup() {
        String resourceGroupNames = "";
        Set<ResourceGroup> collection = this.resourceGroups;
        Iterator<ResourceGroup> resourceGroupItr = collection.iterator();
        while (resourceGroupItr.hasNext()) {
            resourceGroupNames += resourceGroupItr.next().getName();
            // The separator is added only when another group follows, so the result has no
            // trailing comma, and a single group gives just its name.
            if (resourceGroupItr.hasNext()) {
                resourceGroupNames += ", ";
            }
        }

        return resourceGroupNames;
    }

    /**
     * @return the adminStatusId
     */
    public String getAdminStatusId() {
        return adminStatusId;
    }

    /**
     * @param adminStatusId
     *            the adminStatusId to set
     */
    public void setAdminStatusId(String adminStatusId) {
        this.adminStatusId = adminStatusId;
    }

    /**
     * @return the operationalStatusId
     */
    public String getOperationalStatusId() {
        return operationalStatusId;
    }

    /**
     * @param operationalStatusId
     *            the operationalStatusId to set
     */
    public void setOperationalStatusId(String operationalStatusId) {
        this.operationalStatusId = operationalStatusId;
    }

    /**
     * @return the selectedResourceGroups
     */
    public String[] getSelectedResourceGroups() {
        return selectedResourceGroups;
    }

    /**
     * @param selectedResourceGroups
     *            the selectedResourceGroups to set
     */
    public void setSelectedResourceGroups(String[] selectedResourceGroups) {
        this.selectedResourceGroups = selectedResourceGroups;
    }

    public String getCanBeDeleted() {
        // Both checks are exact and case-sensitive against the OFFLINE state name, unlike the
        // case-insensitive matching in getOperationalStatus. The result is the text "true" or
        // "false", not a boolean, and a null admin status gives "false". Calling this may also
        // rewrite operationalStatus through its getter.
        if (ResourceState.OFFLINE.getStateName().equals(getAdminStatus())
                && ResourceState.OFFLINE.getStateName().equals(
                        getOperationalStatus())) {
            return "true";
        } else {
            return "false";
        }

    }

    public String getLocalizedConnectionStringTypeKey() {
        // The two key getters share the lookup below: this one reads the main connection type, the
        // next reads the heartbeat connection type.
        return getConnectionStringTypeLocalizedKey(connectionStringType);
    }

    public String getLocalizedHeartBeatConnectionStringTypeKey() {
        return getConnectionStringTypeLocalizedKey(heartBeatConnectionStringType);
    }

    /**
     * Tests the display name against the email, URL and IP/port connection types in that order and
     * returns the first matching message key. A name that matches none is returned as it is, so
     * the view receives either a key or raw text. A null name matches nothing and comes back as
     * null.
     */
    private String getConnectionStringTypeLocalizedKey(String displayName) {
        String key = "";
        // equals is called on the looked-up display name, so a null argument simply fails every
        // test instead of throwing.
        if (ResourceConnectionType.getById(EMAIL).getDisplayName()
                .equals(displayName)) {
            key = DISPLAY_COONECTION_TYPE_EMAIL;
        } else if (ResourceConnectionType.getById(URL).getDisplayName()
                .equals(displayName)) {
            key = DISPLAY_COONECTION_TYPE_URL;
        } else if (ResourceConnectionType.getById(IP_PORT).getDisplayName()
                .equals(displayName)) {
            key = DISPLAY_COONECTION_TYPE_IP;
        }
        // Spring's StringUtils.isEmpty is true for null or an empty string; key stays empty only
        // when none of the three types matched.
        if (StringUtils.isEmpty(key)) {
            return displayName;
        }
        return key;
    }

    /**
     * @return the connectionStringType
     */
    public String getConnectionStringType() {
        return connectionStringType;
    }

    /**
     * @param connectionStringType
     *            the connectionStringType to set
     */
    public void setConnectionStringType(String connectionStringType) {
        this.connectionStringType = connectionStringType;
    }

    /**
     * @return the heartBeatConnectionStringType
     */
    public String getHeartBeatConnectionStringType() {
        return heartBeatConnectionStringType;
    }

    /**
     * @param heartBeatConnectionStringType
     *            the heartBeatConnectionStringType to set
     */
    public void setHeartBeatConnectionStringType(
            String heartBeatConnectionStringType) {
        this.heartBeatConnectionStringType = heartBeatConnectionStringType;
    }

    /**
     * @return the userName
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName
     *            the userName to set
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the resourceGroupId
     */
    public String getResourceGroupId() {
        return resourceGroupId;
    }

    /**
     * @param resourceGroupId
     *            the resourceGroupId to set
     */
    public void setResourceGroupId(String resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    /**
     * @return the isValid
     */
    public boolean isValid() {
        // Together with setValid, this exposes the bean property "valid" rather than "isValid".
        return isValid;
    }

    /**
     * @param isValid the isValid to set
     */
    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

}
