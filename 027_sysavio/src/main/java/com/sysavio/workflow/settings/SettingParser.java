package com.sysavio.workflow.settings;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Maps;
import com.sysavio.workflow.core.util.JsonObjectMapper;

import java.io.IOException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Convert the setting string to a map obj.
 */
public class SettingParser {
    private static final Logger LOGGER = Logger.getLogger(SettingParser.class);

    /**
     * Get the setting as a Map from the certain setting path
     * @param settings Map contains all the settings which map from paths to settings
     * @param path target path
     * @return the setting as a Map, if the setting cannot be parsed, return an empty map
     */
    public Map<String, String> getSetting(Map<String, String> settings, String path) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            // A value that cannot be parsed gives an empty map. Listeners then see every key as
            // absent.
            return objectMapper.readValue(settings.get(path), Map.class);
        } catch (IOException e) {
            LOGGER.warn("Fail to parse the json string" + settings.get(path) + ":" + e.getMessage());
            return Maps.newConcurrentMap();
        }
    }

    
    /**
     * retun a json-format string. Sorted by key string in order.
     * 
     * @param properties properties.
     * 
     * @return a string in json format.
     */
    public String getSettingAsString(Properties properties){
        // A TreeMap orders keys, so the JSON text is stable across calls for the same properties,
        // whatever order the Properties themselves keep.
        Map<Object, Object> maps = new TreeMap<>();
        maps.putAll(properties);
        return  JsonObjectMapper.toJsonString(maps);       
    }
}
