/*
 * Converts entities to JSON text, and JSON text back to entities, with one shared Jackson
 * ObjectMapper.
 */
package com.sysavio.workflow.device.mkio.utility;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON bodies of the MK.IO requests and answers.
 */
public class JsonUtil {

	/**
	 * Created once; an ObjectMapper that is not reconfigured after creation can be shared between
	 * threads.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();

	private JsonUtil() {
	}

	public static String objectToJson(Object entity) throws IOException {
		return MAPPER.writeValueAsString(entity);
	}

	public static <T> T jsonToObject(String json, Class<T> type) throws IOException {
		// By default, unknown fields make this call fail unless the target class ignores them, as
		// the entity classes here do.
		return MAPPER.readValue(json, type);
	}
}
