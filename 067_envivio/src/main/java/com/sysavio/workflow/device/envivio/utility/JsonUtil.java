package com.sysavio.workflow.device.envivio.utility;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtil {
	
	/**
	 * Serializes an object to a JSON string.
	 * 
	 * @param entity object to serialize
	 * @return JSON representation of the object
	 * @throws Exception if serialization fails
	 */
	public static String objectToJson(Object entity) throws Exception {
		// A fresh mapper per call serializes with Jackson's default settings; no custom
		// configuration is applied.
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(entity);
	}
	
	

}
