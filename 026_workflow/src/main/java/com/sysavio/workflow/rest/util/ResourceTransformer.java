/*
 * Serializes one resource as a JSON object at list, summary or full detail. The list form holds
 * the id, name, link and number of current users. Summary and full both add the shared state,
 * type, connection and limit fields from writeCommonRepresentaion, then a resourceGroups array.
 * Summary lists each group by name only. Full nests each group's list form by delegating to
 * ResourceGroupTransformer on the same generator and URI info.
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
    public static final String IGNORE_TIMEOUT = "ignoreTimeOut";
    public static final String RESOURCE_TYPE = "resourceTypeName";
    public static final String MAX_CONCURRENT_USERS = "maxConcurrentUsage";
    public static final String RESOURCEGROUPS = "resourceGroups";

    private Resource resource;

    public ResourceTransformer(Resource resource, JsonGenerator generator,
            UriInfo uri) {
        super(generator, uri);
        this.resource = resource;
    }

    @Override
    public void serialize(RepresentationDetail detail) throws IOException {
        generator.writeStartObject();
        // FULL and SUMMARY each get their own form; LIST and HANDLED_STATUS_ONLY both fall through
        // to the list form.
        if (detail == RepresentationDetail.FULL) {
            writeFullRepresentation();
        } else if (detail == RepresentationDetail.SUMMARY) {
            writeSummaryRepresentation();
        } else {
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
        generator.writeStringField(HREF, generateURI(resource.getId()));
        // userCount is the size of the resource's user collection. The configured limit is written
        // separately, as maxConcurrentUsage.
        generator.writeNumberField(USERCOUNT, resource.getUsers().size());
    }

    private void writeSummaryRepresentation() throws IOException {
        writeListRepresentation();
        writeCommonRepresentaion();
        generator.writeArrayFieldStart(RESOURCEGROUPS);
        // Each group becomes an object that holds only its name, with no id or link.
        for ( ResourceGroup resourceGroup : resource.getResourceGroups()) {
            generator.writeStartObject();
            generator.writeStringField(NAME, resourceGroup.getName());
            generator.writeEndObject();
        }
        generator.writeEndArray();
    }

    private void writeFullRepresentation() throws IOException {
        writeListRepresentation();
        writeCommonRepresentaion();
        generator.writeArrayFieldStart(RESOURCEGROUPS);
        for ( ResourceGroup resourceGroup : resource.getResourceGroups()) {
            writeResourceGroupListRepresentation(resourceGroup, generator);
        }
        generator.writeEndArray();
    }

    private void writeResourceGroupListRepresentation(
            ResourceGroup resourceGroup, JsonGenerator generator)
            throws IOException {
        // The nested transformer writes into the same generator, so its object lands inside the
        // open resourceGroups array. Passing the same uri means its href is built from the same
        // request.
        new ResourceGroupTransformer(resourceGroup, generator, uri).serialize(RepresentationDetail.LIST);
    }
    private void writeCommonRepresentaion() throws IOException {
        // The administration state, operational state and resource type must be present, since
        // toString and getName are called on them without null checks.
        generator.writeStringField(ADMINSTATE, resource.getAdministrationState().toString());
        generator.writeStringField(OPERATIONALSTATE, resource.getOperationalState().toString());
        generator.writeStringField(RESOURCE_TYPE, resource.getResourceType().getName());
        // The functional type, heartbeat connection string and heartbeat frequency are optional
        // and are omitted when null; the frequency is written as a long.
        if( resource.getFunctionalType() != null ) {
            generator.writeStringField(FUNCTIONAL_TYPE, resource.getFunctionalType());
        }
        generator.writeStringField(CONNECTION_STRING, resource.getConnectionString());
        if (resource.getHeartbeatConnectionString() != null) {
            generator.writeStringField(HEARTBEAT_CONNECTION_STRING, resource.getHeartbeatConnectionString());
        }
        if (resource.getHeartbeatFrequency() != null) {
            generator.writeNumberField(HEARTBEAT_FREQUENCY, resource.getHeartbeatFrequency().longValue());
        }
        generator.writeNumberField(MAX_CONCURRENT_USERS, resource.getMaxConcurrentUsers());
        // Written under the key ignoreTimeOut.
        generator.writeBooleanField(IGNORE_TIMEOUT, resource.getIgnoreTimeout());
    }
}
