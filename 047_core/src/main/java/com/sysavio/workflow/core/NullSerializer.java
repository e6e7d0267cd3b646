/*
 * A Jackson serializer that writes the NullVariable placeholder as JSON null, so stored sentinels
 * show up as real nulls in output.
 */
package com.sysavio.workflow.core;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class NullSerializer extends JsonSerializer<NullVariable> {
	
	/**
	 * Writes a {@link NullVariable} as a JSON null value.
	 */
	@Override
	public void serialize(NullVariable nullVariable, JsonGenerator generator, SerializerProvider serializers)
			throws IOException {
		generator.writeNull();
	}
}
