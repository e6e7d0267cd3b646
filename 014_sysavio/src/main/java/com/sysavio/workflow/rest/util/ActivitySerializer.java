/*
 * Writes one activity as a flat JSON object of string fields, whatever detail level is requested.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.rest.services.internal.Activity;
import com.sysavio.workflow.web.util.CommonUtils;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

import org.codehaus.jackson.JsonGenerator;

public class ActivitySerializer extends AbstractSerializer {
	
	private Activity activity;
	
	public ActivitySerializer(Activity activity, JsonGenerator generator, UriInfo uri) {
		super(generator, uri);
		this.activity = activity;
	}

	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		generator.writeStringField("id", activity.getId());
		// Status, requested status and priority are dereferenced directly, so each must be set on
		// the activity. Priority is written by its enum name.
		generator.writeStringField("status", activity.getStatus().toString());
		generator.writeStringField("adminstatus", activity.getRequestedStatus().toString());
		generator.writeStringField("priority", activity.getPriority().name());
		generator.writeStringField("start", CommonUtils.formatTime(activity.getUsageStartDate()));
		generator.writeStringField("current", activity.getCurrentNode());
		generator.writeStringField("resource", activity.getResource());
		generator.writeStringField("resourceId", activity.getResourceId());
		generator.writeStringField("template", activity.getTemplate());
		generator.writeStringField("progress", activity.getProgress());
		// titleId and providerId are left out entirely when null rather than written as null.
		if (activity.getTitleId() != null) {
			generator.writeStringField("titleId", activity.getTitleId() );
		}
		if (activity.getProviderId() != null) {
			generator.writeStringField("providerId", activity.getProviderId() );
		}
		
		generator.writeEndObject();
	}
	
	@Override
	protected String relativePath() {
		return "activity";
	}
}
