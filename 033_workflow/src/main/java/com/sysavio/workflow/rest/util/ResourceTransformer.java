/*
 * Writes one resource as a JSON object at one of three nested detail levels. LIST gives the id,
 * name, link and user count, and SUMMARY adds the administrative and operational states. FULL also
 * adds type, connection, heartbeat, concurrency and timeout settings, plus an array of the
 * resource's groups. Each level calls the one below it first, so every field of a smaller form
 * also appears in the larger ones. Groups are written in list form by ResourceGroupTransformer on
 * the same generator.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class ResourceTransformer extends AbstractSerializer  {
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

	
	public ResourceTransformer (Resource r, JsonGenerator g, UriInfo uri) {
		super(g, uri);
		resource = r;
	}
	
	/**
	 * Any detail other than FULL or SUMMARY, such as LIST, falls through to the list form.
	 */
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		if(detail == RepresentationDetail.FULL)	{
			writeFullRepresentation();
		}
		else if(detail == RepresentationDetail.SUMMARY)	{
			writeSummaryRepresentation();
		}
		else	{
			writeListRepresentation();
		}
		generator.writeEndObject();
	}

	@Override
	protected String relativePath() {
		return "resources";
	}
	
	private void writeListRepresentation() throws IOException
	{
	    generator.writeNumberField(ID, resource.getId());
	    generator.writeStringField(NAME, resource.getName());
	    generator.writeStringField(HREF,generateURI(resource.getId()));
	    // The user count is the size of the resource's user set.
	    generator.writeNumberField(USERCOUNT,resource.getUsers().size());
	}
	
	private void writeSummaryRepresentation() throws IOException
	{
	    writeListRepresentation();
	    generator.writeStringField(ADMINSTATE, resource.getAdministrationState().toString());
	    generator.writeStringField(OPERATIONALSTATE, resource.getOperationalState().toString());
	}
	
	 private void writeFullRepresentation() throws IOException
	 {	 
		writeSummaryRepresentation();
	 	generator.writeStringField(RESOURCE_TYPE, resource.getResourceType().getName());
	 	generator.writeStringField(FUNCTIONAL_TYPE, resource.getFunctionalType());
	 	generator.writeStringField(CONNECTION_STRING, resource.getConnectionString());
	 	// The heartbeat fields are optional and left out when null; the frequency is unboxed only
	 	// after its null check.
	 	if(resource.getHeartbeatConnectionString() != null)
	 		generator.writeStringField(HEARTBEAT_CONNECTION_STRING, resource.getHeartbeatConnectionString());
	 	if(resource.getHeartbeatFrequency() != null)
	 		generator.writeNumberField(HEARTBEAT_FREQUENCY, resource.getHeartbeatFrequency().longValue());
	 	generator.writeNumberField(MAX_CONCURRENT_USERS, resource.getMaxConcurrentUsers());
	 	generator.writeBooleanField(IGNORE_TIMEOUT, resource.getIgnoreTimeout());
		// Each group is written as a nested object inside this array through the same generator,
		// so the array must be closed before the resource object is.
		generator.writeArrayFieldStart(RESOURCEGROUPS);
		for(ResourceGroup resourcegroup: resource.getResourceGroups())	{
			writeResourceGroupListRepresentation(resourcegroup, generator);
		}
		generator.writeEndArray();
	 }
	 
	 private void writeResourceGroupListRepresentation(ResourceGroup rg, JsonGenerator g) throws IOException {
		 // A new transformer is created for each group and shares this generator and uri; for a
		 // resource with two groups, the array holds two objects, each with id, name, href and
		 // queueSize.
		 new ResourceGroupTransformer(rg, g, uri).serialize(RepresentationDetail.LIST);
		 
	 }
}
