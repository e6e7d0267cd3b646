/*
 * Writes a resource group as a JSON object. Every level gives id, name, href, queue size and the
 * internally-acquired flag; FULL adds visibility, the functional type when set, and the resource
 * type name. ResourceTransformer and TemplateSerializer reuse the LIST form to write groups nested
 * inside their own arrays, on the same generator.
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

		
	public ResourceGroupTransformer(ResourceGroup resourceGroup, JsonGenerator generator, UriInfo uri) {
		super(generator, uri);
		this.resourceGroup = resourceGroup;
	}
	
	/**
	 * SUMMARY is not told apart here, so it gets the LIST fields.
	 */
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		
		if(detail==RepresentationDetail.FULL)
			writeFullRepresentation();
		else
			writeListRepresentation();
		
		generator.writeEndObject();
	}
	
	@Override
	protected String relativePath()
	{
	    return "resourceGroups";
	}

	private void writeListRepresentation() throws IOException {
		generator.writeNumberField(ID, resourceGroup.getId());
		generator.writeStringField(NAME, resourceGroup.getName());
		generator.writeStringField(HREF, generateURI(resourceGroup.getId()));
		// The queue size is taken from the group's queue collection at the moment of writing.
		generator.writeNumberField(QUEUESIZE, resourceGroup.getQueue().size());
		generator.writeBooleanField(ISINTERNALLY_ACQUIRED, resourceGroup.isInternallyAcquired());
	}
	
	private void writeFullRepresentation() throws IOException {
		// FULL builds on LIST, so the shared fields always come first.
		writeListRepresentation();
		generator.writeBooleanField(ISVISIBLE, resourceGroup.isVisible());
		//makes sure we don't fail if functional type is not in use (and is null) 
		if (resourceGroup.getFunctionalType()!=null)
			generator.writeStringField(FUNCTIONAL_TYPE, resourceGroup.getFunctionalType());
		// The resource type name is written even when visibility or functional type is absent.
		generator.writeStringField(RESOURCETYPE_NAME, resourceGroup.getResourceType().getName());
	}

	
}
