/*
 * Writes one resource group as a JSON object. FULL detail adds the two flags, the functional type
 * and the resource type name to the list fields. Every other level, including SUMMARY, writes only
 * the list fields. ResourceTransformer uses this class to embed groups in list form.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class ResourceGroupTransformer extends AbstractSerializer {
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String HREF = "href";
	private static final String ISINTERNALLY_ACQUIRED = "isInternallyAcquired";
	private static final String ISVISIBLE = "isVisible";
	private static final String QUEUESIZE = "queueSize";
	private static final String FUNCTIONAL_TYPE = "functionalType";
	private static final String RESOURCETYPE_NAME = "resourceTypeName";

	private ResourceGroup resourceGroup;

	public ResourceGroupTransformer(ResourceGroup resourcegroup, JsonGenerator g, UriInfo uri) {
		super(g, uri);
		resourceGroup = resourcegroup;
	}

	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		// Only FULL gets the extra fields; SUMMARY and LIST produce identical output.
		if(detail == RepresentationDetail.FULL)	{
			writeFullRepresentation();
		}
		else	{
			writeListRepresentation();
		}
		generator.writeEndObject();
	}

	@Override
	protected String relativePath() {
		 return "resourceGroups";
	}
	private void writeListRepresentation() throws IOException
	{
	    generator.writeNumberField(ID, resourceGroup.getId());
	    generator.writeStringField(NAME, resourceGroup.getName());
	    // The link is built from the group id under the resourceGroups path.
	    generator.writeStringField(HREF,generateURI(resourceGroup.getId()));
	    // The queue size is the number of entries in the group's queue at the moment of
	    // serialization.
	    generator.writeNumberField(QUEUESIZE,resourceGroup.getQueue().size());
	}
	
	 private void writeFullRepresentation() throws IOException
	 {	 
		writeListRepresentation();
	    generator.writeBooleanField(ISINTERNALLY_ACQUIRED, resourceGroup.isInternallyAcquired());
	    generator.writeBooleanField(ISVISIBLE, resourceGroup.isVisible());
	    // The functional type is left out when null rather than written as a JSON null.
	    if(resourceGroup.getFunctionalType() != null)
	    	generator.writeStringField(FUNCTIONAL_TYPE, resourceGroup.getFunctionalType());
	    // The resource type name is written unconditionally, so the group must have a resource
	    // type.
	    generator.writeStringField(RESOURCETYPE_NAME, resourceGroup.getResourceType().getName());
	 }
}
