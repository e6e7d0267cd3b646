/*
 * Writes a resource as a JSON object at three nested levels: LIST gives id, name, href and user
 * count; SUMMARY adds administrative and operational state; FULL adds the resource type name,
 * functional type, connection and heartbeat settings, the concurrent-use limit, the timeout flag
 * and the resource's groups. Each level calls the one below it first, so the fields of the smaller
 * form always lead the object. The groups array is filled by ResourceGroupTransformer writing each
 * group in its LIST form on this same generator, so the output stays one JSON document.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class ResourceTransformer extends AbstractSerializer {

	private static final String ID = "id";

	private static final String NAME = "name";

	private static final String HREF = "href";

	private static final String ADMINSTATE = "adminState";

	private static final String OPERATIONALSTATE = "operationalState";

	private static final String USERCOUNT = "userCount";
	
	private static final String CONNECTION_STRING = "connectionString";
	
	private static final String FUNCTIONAL_TYPE = "functionalType";
	
	private static final String HEARTBEAT_FREQUENCY = "heartbeatFrequency";
	
	private static final String HEARTBEAT_CONNECTION_STRING = "heartbeatConnectionString";
	
	private static final String IGNORE_TIMEOUT = "ignoreTimeOut";

	private static final String RESOURCE_TYPE = "resourceTypeName";
        
        private static final String MAX_CONCURRENT_USERS = "maxConcurrentUsage";
	
	private static final String RESOURCEGROUPS = "resourceGroups";
	
	private Resource resource;

	public ResourceTransformer(Resource resource, JsonGenerator generator, UriInfo uri) {
		super(generator, uri);
		this.resource = resource;
	}

	/**
	 * Any detail other than FULL or SUMMARY, including LIST, falls through to the smallest form.
	 */
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		if (detail == RepresentationDetail.FULL)
			writeFullRepresentation();
		else if (detail == RepresentationDetail.SUMMARY)
			writeSummaryRepresentation();
		else
			writeListRepresentation();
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

		// The user count is the size of the resource's user collection, not the list of users.
		generator.writeNumberField(USERCOUNT, resource.getUsers().size());
	}

	private void writeSummaryRepresentation() throws IOException {
		writeListRepresentation();

		// Both states are written through their toString forms.
		generator.writeStringField(ADMINSTATE, resource.getAdministrationState().toString());

		generator.writeStringField(OPERATIONALSTATE, resource.getOperationalState().toString());
	}

	private void writeFullRepresentation() throws IOException {
		// Starting from the summary means a FULL object holds every LIST and SUMMARY field too.
		writeSummaryRepresentation();
		
		generator.writeStringField(RESOURCE_TYPE, resource.getResourceType().getName());
		
		generator.writeStringField(FUNCTIONAL_TYPE, resource.getFunctionalType());
		
		generator.writeStringField(CONNECTION_STRING, resource.getConnectionString());
		
		// Only the two heartbeat fields are tested for null; the other FULL fields are written as
		// they come.
		if (resource.getHeartbeatConnectionString()!=null)
		    generator.writeStringField(HEARTBEAT_CONNECTION_STRING, resource.getHeartbeatConnectionString());
		
		if (resource.getHeartbeatFrequency()!=null)
		    generator.writeNumberField(HEARTBEAT_FREQUENCY, resource.getHeartbeatFrequency().longValue());
		
                // This limit is written under the key maxConcurrentUsage.
                generator.writeNumberField(MAX_CONCURRENT_USERS, resource.getMaxConcurrentUsers());
		generator.writeBooleanField(IGNORE_TIMEOUT, resource.getIgnoreTimeout());
		
		// Each group writes its own braces inside this array, and the array must be closed before
		// serialize writes the outer end of object.
		generator.writeArrayFieldStart(RESOURCEGROUPS);
		for (ResourceGroup resourceGroup : resource.getResourceGroups()) 
			writeResourceGroupListRepresentation(resourceGroup, generator);
		generator.writeEndArray();
	}

	/**
	 * Called with this serializer's own generator and inherited uri, so each nested group object
	 * lands inside the open array.
	 */
	private void writeResourceGroupListRepresentation(ResourceGroup group, JsonGenerator generator) throws IOException
	{
		(new ResourceGroupTransformer(group, generator, uri)).serialize(RepresentationDetail.LIST);
	}

}
