/*
 * Serializes one resource group as a JSON object, in a full form for FULL detail and in a list
 * form for every other level. The list form writes the id, name, link, queue size, and the
 * internal-acquisition and allocation flags. The full form writes the same fields, then adds
 * visibility, the functional type when set, and the resource type name. ResourceTransformer also
 * uses the list form to embed groups inside a resource.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class ResourceGroupTransformer extends AbstractSerializer {
    private static final String ID = "id";
    private static final String NAME = "name";
    private static final String HREF = "href";
    private static final String ISINTERNALLY_ACQUIRED = "isInternallyAcquired";
    private static final String ISVISIBLE = "isVisible";
    private static final String QUEUESIZE = "queueSize";
    private static final String FUNCTIONAL_TYPE = "functionalType";
    private static final String RESOURCETYPE_NAME = "resourceTypeName";
    private static final String ISALLOCATABLE = "isAllocatable";

    private ResourceGroup resourceGroup;

    public ResourceGroupTransformer(ResourceGroup resourceGroup,
            JsonGenerator generator, UriInfo uri) {
        super(generator, uri);
        this.resourceGroup = resourceGroup;
    }

    @Override
    public void serialize(RepresentationDetail detail) throws IOException {
        // The object is opened and closed here, so the write methods only add fields and callers
        // must not open an object themselves.
        generator.writeStartObject();
        if (detail == RepresentationDetail.FULL) {
            writeFullRepresentation();
        } else {
            writeListRepresentation();
        }
        generator.writeEndObject();
    }

    @Override
    protected String relativePath() {
        return "resourceGroups";
    }

    private void writeListRepresentation() throws IOException {
        generator.writeNumberField(ID, resourceGroup.getId());
        generator.writeStringField(NAME, resourceGroup.getName());
        generator.writeStringField(HREF, generateURI(resourceGroup.getId()));
        // Written as the number of entries in the group's queue at the moment of writing.
        generator.writeNumberField(QUEUESIZE, resourceGroup.getQueue().size());
        generator.writeBooleanField(ISINTERNALLY_ACQUIRED, resourceGroup.isInternallyAcquired());
        generator.writeBooleanField(ISALLOCATABLE, resourceGroup.isAllocatable());
    }

    private void writeFullRepresentation() throws IOException {
        writeListRepresentation();
        generator.writeBooleanField(ISVISIBLE, resourceGroup.isVisible());
        if (resourceGroup.getFunctionalType() != null) {
            generator.writeStringField(FUNCTIONAL_TYPE,
                    resourceGroup.getFunctionalType());
        }
        // The full form needs a resource type, since getName is called on it without a null check.
        generator.writeStringField(RESOURCETYPE_NAME, resourceGroup.getResourceType().getName());
    }
}
