/*
 * Writes one Resource as a JSON object at one of three detail levels, using the generator and uri
 * held by AbstractSerializer. The list level writes the id, name, href and user count. The summary
 * level adds state, type and connection fields plus group names, and the full level adds the same
 * fields plus each group written by ResourceGroupTransformer at list level. serialize opens and
 * closes its own object, so callers can place it inside an array or field they have already
 * started on the same generator.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class ResourceTransformer extends AbstractSerializer {

        /**
         * JSON field names of the resource object.
         */
        public static final String ID = "id";
        public static final String NAME = "name";
        public static final String HREF = "href";
        public static final String ADMINSTATE = "adminState";
        public static final String OPERATIONALSTATE = "operationalState";
        public static final String USERCOUNT = "userCount";
        public static final String CONNECTION_STRING = "connectionString" ;
    	public static final String FUNCTIONAL_TYPE = "functionalType";
		public static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";
		public static final String HEARTBEAT_CONNECTION_STRING = "heartbeatConnectionString";
		public static final String IGNORE_TIMEOUT = "ignoreTimeout";
		/**
		 * The JSON names here differ from the constant names: "resourceTypeName" and
		 * "maxConcurrentUsage".
		 */
		public static final String RESOURCE_TYPE = "resourceTypeName";
		public static final String MAX_CONCURRENT_USERS="maxConcurrentUsage";

	    public static final String RESOURCEGROUPS = "resourceGroups";

	    private Resource resource;

	    public ResourceTransformer(final Resource resource, final JsonGenerator generator, final UriInfo uri) {
	        super(generator, uri);
	        this.resource = resource;
	    }

	    @Override
	    public void serialize(RepresentationDetail representationDetail) throws IOException {
	        generator.writeStartObject();

	        if(representationDetail == RepresentationDetail.FULL) {
	            writeFullRepresentation();
	        } else if(representationDetail == RepresentationDetail.SUMMARY) {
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
	        // The href is built by generateURI from the resource id.
	        generator.writeStringField(HREF, generateURI(resource.getId()));
	        // The count is the current size of the resource's users collection.
	        generator.writeNumberField(USERCOUNT, resource.getUsers().size());
	    }

	    private void writeSummaryRepresentation() throws IOException {
	        writeListRepresentation();
	        writeCommonRepresentaion();

	        // The summary level writes each group only as an object holding its name.
	        generator.writeArrayFieldStart(RESOURCEGROUPS);
	        for(ResourceGroup resourceGroup : resource.getResourceGroups()) {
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
	        for(ResourceGroup resourceGroup : resource.getResourceGroups()) {
	            // Each nested transformer shares this generator and uri, so its group object lands
	            // inside the open resourceGroups array.
	            writeResourceGroupListRepresentation(resourceGroup, generator);
	        }
	        generator.writeEndArray();
	    }

	    private void writeResourceGroupListRepresentation(final ResourceGroup resourceGroup, final JsonGenerator generator) throws IOException {
	        ResourceGroupTransformer transformer = new ResourceGroupTransformer(resourceGroup, generator, uri);
	        transformer.serialize(RepresentationDetail.LIST);
	    }
	    
	    /**
	     * Functional type, heartbeat connection string and heartbeat frequency are omitted when
	     * null; the other fields are always written, so the administration state, operational
	     * state and resource type must be non-null.
	     */
	    private void writeCommonRepresentaion() throws IOException {
	        generator.writeStringField(ADMINSTATE, resource.getAdministrationState().toString());
	        generator.writeStringField(OPERATIONALSTATE, resource.getOperationalState().toString());
	        generator.writeStringField(RESOURCE_TYPE, resource.getResourceType().getName());
	        if(resource.getFunctionalType() != null) {
	            generator.writeStringField(FUNCTIONAL_TYPE, resource.getFunctionalType());
	        }
	        generator.writeStringField(CONNECTION_STRING, resource.getConnectionString());
	        if(resource.getHeartbeatConnectionString() != null) {
	        	generator.writeStringField(HEARTBEAT_CONNECTION_STRING, resource.getHeartbeatConnectionString());
	        }
	        if(resource.getHeartbeatFrequency() != null) {
	            // The frequency is written as a long integer.
	            generator.writeNumberField(HEARTBEAT_FREQUENCY, resource.getHeartbeatFrequency().longValue());
	        }
	        
			generator.writeNumberField(MAX_CONCURRENT_USERS, resource.getMaxConcurrentUsers());
	        generator.writeBooleanField(IGNORE_TIMEOUT, resource.getIgnoreTimeout());
	    }
	}
