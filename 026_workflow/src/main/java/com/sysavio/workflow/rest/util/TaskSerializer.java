/*
 * Writes one user task as a JSON object with its ids, name, assigned time, template and resource
 * group. The two optional fields, providerId and titleId, appear only when their values are
 * non-empty. The detail argument is not read.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.rest.services.internal.UserTask;

import java.io.IOException;

import javax.ws.rs.core.UriInfo;

public class TaskSerializer extends AbstractSerializer {

	private static final String NAME = "name";
	private static final String ID = "id";
	private static final String START = "start";
	private static final String TEMPLATE = "template";
	private static final String GROUP = "group";
	private static final String PROVIDER_ID = "providerId";
	private static final String TASK_ID = "taskId";
	private static final String TITLE_ID = "titleId";
	
	private UserTask userTask;
	
	public TaskSerializer (UserTask userTask, JsonGenerator generator,  UriInfo uri) {
		super(generator, uri);
		this.userTask = userTask;
	}
	
	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();
		// id and taskId go out as JSON numbers, while start is written as the string the task
		// returns.
		generator.writeNumberField(ID, userTask.getId());
		generator.writeStringField(NAME, userTask.getTaskName());
		generator.writeStringField(START,userTask.getAssignedDateTime() );
		generator.writeNumberField(TASK_ID,userTask.getTaskInstanceId() );
		generator.writeStringField(TEMPLATE, userTask.getTemplate());
		generator.writeStringField(GROUP, userTask.getResourceGroup());
		// An empty providerId leaves the field out entirely; getProviderId must not return null,
		// or isEmpty throws.
		if(!userTask.getProviderId().isEmpty()){
			generator.writeStringField(PROVIDER_ID, userTask.getProviderId());			
		}
		// The same rule applies to titleId: it is omitted when empty and must not be null.
		if(!userTask.getTitleId().isEmpty()){
			generator.writeStringField(TITLE_ID, userTask.getTitleId());
		}
		generator.writeEndObject();
	}

	@Override
	protected String relativePath() {		
		return "tasks";
	}

}
