/*
 * Holds two static helpers: one reads a stream as a JSON object of string-to-string pairs into a
 * map, and the other takes the last segment of a slash-separated URI.
 */
package com.sysavio.workflow.web.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class ResourceLoader {

    private static final Logger logger = new TitleWoContextLogger(Logger
                    .getLogger(ResourceLoader.class));

    /**
     * Reads the whole stream into a String and does not close it, so the caller keeps ownership.
     * Any failure while reading or parsing is logged and gives an empty immutable map, never null.
     */
    public static Map<String, String> loadJsMapping(InputStream jsMappingInputStream) {
        try {
            String jsMappingStr = IOUtils.toString(jsMappingInputStream);
            ObjectMapper JsonMapper = new ObjectMapper();
            return JsonMapper.readValue(jsMappingStr,new TypeReference<HashMap<String, String>>(){});
        } catch (Exception e) {
            logger.error(e);
            return Collections.emptyMap();
        }
    }
    
    /**
     * Returns the text after the last '/', so "a/b/c.js" gives "c.js". With no slash the whole
     * string comes back, and a trailing slash gives "".
     */
    public static String getUriParamater(String fileUri) {
        return fileUri.substring(fileUri.lastIndexOf("/") + 1);
    }
}
