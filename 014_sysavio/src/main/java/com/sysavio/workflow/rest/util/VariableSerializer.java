/*
 * Writes one task variable as a JSON object of name, datatype enum name, display name, required
 * flag and value, ignoring the detail level; it is built without a UriInfo and writes no href.
 */
package com.sysavio.workflow.rest.util;

import com.sysavio.workflow.core.TaskVariable;

import java.io.IOException;

import org.codehaus.jackson.JsonGenerator;

public class VariableSerializer extends AbstractSerializer {
	
	private TaskVariable variable;
	
	public VariableSerializer(TaskVariable variable, JsonGenerator generator)
	{
		super(generator);
		this.variable = variable;
	}
	
	public void serialize(RepresentationDetail detail) throws IOException {
		generator.writeStartObject();	
		generator.writeStringField("name", variable.getVariableName());		
		generator.writeStringField("type", variable.getDatatype().name());
		generator.writeStringField("displayname", variable.getMappedName());
		generator.writeBooleanField("required", variable.isRequired());
		// The value key is always present: a variable without a value gets an empty string.
		if (variable.hasValue()) 
			generator.writeStringField("value", variable.getInitialValue());
		else
			generator.writeStringField("value", "");
		generator.writeEndObject();	
	}

	@Override
	protected String relativePath() {
		return "variables";
	}

}
