/*
 * Reads a JSON object of string pairs from a stream into a map, and takes the last path segment of
 * a URI.
 */
package com.sysavio.workflow.web.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ResourceLoader 
{
	private static final Logger logger = Logger.getLogger(ResourceLoader.class);
	
	public static Map<String, String> loadJsMapping(InputStream jsMappingInputStream) {
		try {
			// IOUtils.toString without a charset decodes with the platform default. The stream is
			// not closed here, so the caller owns it.
			String jsMappingStr = IOUtils.toString(jsMappingInputStream);
			ObjectMapper JsonMapper = new ObjectMapper();
			return JsonMapper.readValue(jsMappingStr, new TypeReference<HashMap<String,String>>(){});
		}catch(Exception e) {
			logger.error(e);
		}
		// Any failure, such as unreadable input or JSON that is not a flat string map, is logged
		// and gives an immutable empty map.
		return Collections.emptyMap();
	}
	
	public static String getUriParamater(String fileUri) {
		// For example, "js/lib/app.js" gives "app.js". A string without "/" is returned whole,
		// since lastIndexOf gives -1.
		return fileUri.substring(fileUri.lastIndexOf("/") + 1);		
	}

}
