/*
 * Plain data holder for a resource definition read and written as JSON through Jackson, with a
 * getter and setter per field and no logic of its own. On reading, properties not declared here
 * are ignored instead of failing; on writing, null fields are left out.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Map;
import java.util.Set;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class JSONResource {
    private String resourceTypeName;
    private String functionalType;
    private String name;
    /**
     * Kept as free text; no values are checked here.
     */
    private String adminState;
    private String connectionString;
    private String heartbeatConnectionString;
    /**
     * Boxed types, so a value that was never set stays null and is omitted from the output.
     */
    private Long heartbeatFrequency;
    private Integer maxConcurrentUsage;
    /**
     * Primitive, so the NON_NULL rule never drops it; it is written as false when never set.
     */
    private boolean ignoreTimeout;
    /**
     * Each element is a map of string pairs; as a Set, equal maps collapse into one entry.
     */
    private Set<Map<String, String>> resourceGroups;


    public String getResourceTypeName() {
        return resourceTypeName;
    }

    public void setResourceTypeName(String resourceTypeName) {
        this.resourceTypeName = resourceTypeName;
    }

    public String getFunctionalType() {
        return functionalType;
    }

    public void setFunctionalType(String functionalType) {
        this.functionalType = functionalType;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(final String connectionString) {
        this.connectionString = connectionString;
    }

    public String getHeartbeatConnectionString() {
        return heartbeatConnectionString;
    }

    public void setHeartbeatConnectionString(final String heartbeatConnectionString) {
        this.heartbeatConnectionString = heartbeatConnectionString;
    }

    public Long getHeartbeatFrequency() {
        return heartbeatFrequency;
    }

    public void setHeartbeatFrequency(final Long heartbeatFrequency) {
        this.heartbeatFrequency = heartbeatFrequency;
    }

    public Integer getMaxConcurrentUsage() {
        return maxConcurrentUsage;
    }

    public void setMaxConcurrentUsage(final Integer maxConcurrentUsage) {
        this.maxConcurrentUsage = maxConcurrentUsage;
    }

    public boolean isIgnoreTimeout() {
        return ignoreTimeout;
    }

    public void setIgnoreTimeout(final boolean ignoreTimeout) {
        this.ignoreTimeout = ignoreTimeout;
    }

    /**
     * Despite the lowercase r after get, Jackson's bean naming still maps this accessor pair to
     * the JSON property resourceGroups.
     */
    public Set<Map<String, String>> getresourceGroups() {
        return resourceGroups;
    }

    public void setresourceGroups(final Set<Map<String, String>> resourceGroups) {
        this.resourceGroups = resourceGroups;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }
}
