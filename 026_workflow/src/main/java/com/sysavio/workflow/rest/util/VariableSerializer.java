/*
 * Writes one task variable as a JSON object with name, datatype name, display name, required flag
 * and value. The detail argument is not read.
 */
package com.sysavio.workflow.rest.util;

import com.fasterxml.jackson.core.JsonGenerator;
import com.sysavio.workflow.core.TaskVariable;

import java.io.IOException;

public class VariableSerializer extends AbstractSerializer {

	private TaskVariable variable;
	
	public VariableSerializer(TaskVariable variable,JsonGenerator generator) {
		// Built without a UriInfo, unlike the other serializers here.
		super(generator);
		this.variable = variable;
	}
	@Override
	public void serialize(RepresentationDetail detail) throws IOException {
	    generator.writeStartObject();
	    generator.writeStringField("name", variable.getVariableName());
	    generator.writeStringField("type", variable.getDatatype().name());
	    generator.writeStringField("displayname", variable.getMappedName());
	    generator.writeBooleanField("required", variable.isRequired());
	    // The value field is always present and is "" when the variable has no value.
	    if(variable.hasValue()){
	        generator.writeStringField("value", variable.getInitialValue());
	    }else{
	        generator.writeStringField("value", "");
	    }
	    generator.writeEndObject();
	}

	@Override
	protected String relativePath() {
		return "variables";
	}
}
