/*
 * Writes one Activity as a flat JSON object through the generator passed in: id, status, requested
 * status, priority, start time, current node, resource, resource id, template and progress as
 * string fields. The two optional fields titleId and providerId are left out entirely when null,
 * rather than written as JSON null.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.rest.services.internal.Activity;
import com.sysavio.workflow.web.util.CommonUtils;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

/**
 * Produces a JSON string for types of Activity 
 *
 */
public class ActivitySerializer extends AbstractSerializer{

    /**
     * The single activity this serializer writes; it is fixed at construction.
     */
    private Activity activity;
	/**
	 * Constructor
	 * @param activity the {@link Activity} containing the entity data to be serialized
	 * @param generator a {@link com.fasterxml.jackson.core.JsonGenerator JsonGenerator} for attachment to an output stream.
	 * @param uriInfo information about request URI
	 */
	public ActivitySerializer(final Activity activity,
                              final JsonGenerator generator, 
                              final UriInfo uriInfo) {
		super(generator, uriInfo);
		this.activity = activity;
	}
	
	@Override
	public void serialize(final RepresentationDetail detail) throws IOException {
        // The object is opened and closed within this call, so the generator can already sit
        // inside an enclosing array.
        generator.writeStartObject();
        generator.writeStringField("id", activity.getId());
        generator.writeStringField("status", activity.getStatus().toString());
        // adminstatus carries the requested status, not the current one written under status.
        generator.writeStringField("adminstatus", activity.getRequestedStatus().toString());
        // name() gives the enum constant's declared name, whatever toString might return.
        generator.writeStringField("priority", activity.getPriority().name());
        // The raw start date is turned into text by CommonUtils.formatTime before writing.
        generator.writeStringField("start", CommonUtils.formatTime(activity.getUsageStartDate()));
        generator.writeStringField("current", activity.getCurrentNode());
        generator.writeStringField("resource", activity.getResource());
        generator.writeStringField("resourceId", activity.getResourceId());
        generator.writeStringField("template", activity.getTemplate());
        generator.writeStringField("progress", activity.getProgress());
        if(activity.getTitleId()!= null) {
            generator.writeStringField("titleId", activity.getTitleId());
        }
        if(activity.getProviderId() != null) {
            generator.writeStringField("providerId", activity.getProviderId());
        }
		generator.writeEndObject();
		
	}
	
	/**
	 * Feeds the inherited generateURI: for key 42 it builds the base URI followed by activity/42.
	 */
	@Override
	protected String relativePath() {
		return "activity";
	}

}
