/*
 * Serializes one Resource as a JSON object at the detail level the caller asks for. The list level
 * writes id, name, href and user count; summary adds the common state and connection fields plus
 * an array of group id and name pairs. Full writes the same fields but hands each group to
 * ResourceGroupTransformer at list level, sharing this generator and request URI. Links come from
 * AbstractSerializer.generateURI with the resources segment.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class ResourceTransformer extends AbstractSerializer {
    
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String HREF = "href";
    public static final String ADMINSTATE = "adminState";
    public static final String OPERATIONALSTATE = "operationalState";
    public static final String USERCOUNT = "userCount";
    public static final String CONNECTION_STRING = "connectionString";
    public static final String FUNCTIONAL_TYPE = "functionalType";
    public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";
    public static final String HEARTBEAT_CONNECTION_STRING = "heartbeatConnectionString";
    public static final String IGNORE_TIMEOUT = "ignoreTimeout";
    public static final String RESOURCE_TYPE = "resourceTypeName";
    public static final String MAX_CONCURRENT_USERS = "maxConcurrentUsage";
    public static final String RESOURCEGROUPS = "resourceGroups";
    
    /**
     * The entity being written; set in the constructor.
     */
    private Resource resource;
    
    public ResourceTransformer(Resource resource, JsonGenerator generator, UriInfo uri) {
        super(generator, uri);
        this.resource = resource;
    }
    
    @Override
    public void serialize(RepresentationDetail detail) throws IOException {
        // The object start and end are written here, so the helpers below only emit fields and
        // must not open or close the object.
        generator.writeStartObject();
        if (detail == RepresentationDetail.FULL) {
            writeFullRepresentation();
        } else if (detail == RepresentationDetail.SUMMARY) {
            writeSummaryRepresentation();
        } else {
            // Any detail other than FULL and SUMMARY, null included, falls through to the list
            // fields.
            writeListRepresentation();
        }
        generator.writeEndObject();
    }

    @Override
    protected String relativePath() {
        return "resources";
    }
    
    private void writeListRepresentation() throws IOException {
        generator.writeNumberField(ID, resource.getId());
        generator.writeStringField(NAME, resource.getName());
        // Example: id 12 under a /workflow/v1/... request yields .../v1/workflow/resources/12.
        generator.writeStringField(HREF, generateURI(resource.getId()));
        // User count is the size of the users collection, so that collection must be non-null.
        generator.writeNumberField(USERCOUNT, resource.getUsers().size());
    }
    
    private void writeSummaryRepresentation() throws IOException {
        writeListRepresentation();
        writeCommonRepresentaion();
        // Each group here is written inline with only id and name, unlike the full form.
        generator.writeArrayFieldStart(RESOURCEGROUPS);
        for (ResourceGroup resourceGroup : resource.getResourceGroups()) {
           generator.writeStartObject();
           generator.writeNumberField(ID, resourceGroup.getId());
           generator.writeStringField(NAME, resourceGroup.getName());
           generator.writeEndObject();
        }
        generator.writeEndArray();
    }
    
    private void writeFullRepresentation() throws IOException {
        writeListRepresentation();
        writeCommonRepresentaion();
        generator.writeArrayFieldStart(RESOURCEGROUPS);
        for (ResourceGroup resourceGroup : resource.getResourceGroups()) {
            writeResourceGroupListRepresentation(resourceGroup, generator);
        }
        generator.writeEndArray();
    }
    
    private void writeResourceGroupListRepresentation(ResourceGroup resourceGroup, 
                                              JsonGenerator generator) throws IOException {
        // A new transformer per group writes into the same generator, so its object lands as one
        // array element.
        new ResourceGroupTransformer(resourceGroup, generator, uri).
                    serialize(RepresentationDetail.LIST);
    }
    
    /**
     * Functional type, heartbeat connection string and heartbeat frequency are omitted when null;
     * the state and resource type getters are dereferenced unconditionally and so must be
     * non-null.
     */
    private void writeCommonRepresentaion() throws IOException {
        generator.writeStringField(ADMINSTATE, resource.getAdministrationState().toString());
        generator.writeStringField(OPERATIONALSTATE, resource.getOperationalState().toString());
        generator.writeStringField(RESOURCE_TYPE, resource.getResourceType().getName());
        if (resource.getFunctionalType() != null) generator.writeStringField(FUNCTIONAL_TYPE, resource.getFunctionalType());
        generator.writeStringField(CONNECTION_STRING, resource.getConnectionString());
        if (resource.getHeartbeatConnectionString() != null) generator.writeStringField(HEARTBEAT_CONNECTION_STRING, resource.getHeartbeatConnectionString());
        if (resource.getHeartbeatFrequency() != null) generator.writeNumberField(HEARTBEAT_FREQUENCY, resource.getHeartbeatFrequency().longValue());
        generator.writeNumberField(MAX_CONCURRENT_USERS, resource.getMaxConcurrentUsers());
        generator.writeBooleanField(IGNORE_TIMEOUT, resource.getIgnoreTimeout());
    }
    
}
