package com.sysavio.neptune.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Strings;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The class EnvironmentUtil is used to get the environment name and product fields from JSON settings.
 * There are following parts
 * <li>Read environment settings from JSON node
 * <li>Read prepack settings from JSON node
 */
public class EnvironmentUtil {
    private static final Logger LOGGER = Logger.getLogger(EnvironmentUtil.class);

    private static final String ENVIRONMENT_NAME_SETTING_PATH = "com.ericsson.cms.neptune.environment.settings";
    private static final String ENVIRONMENT_NAME_DISPALY_TEXT = "environmentNameDispalyText";
    private static final String ENVIRONMENT_NAME_DISPALY = "dispalyEnvironmentName";
    private static final String ENVIRONMENT_NAME_EMPTY = "";
    private static final String PREPACK_SETTING_PATH = "com.ericsson.cms.neptune.prepack";

	private boolean dispalyEnvironmentName = false;
	
	/**
	 * The constructor is private, so instances come only from the holder.
	 */
	private EnvironmentUtil(){
		
	}

    public static String getEnvironmentNameSettingPath() {
        return ENVIRONMENT_NAME_SETTING_PATH;
    }

    public static String getPrepackSettingPath() {
        return PREPACK_SETTING_PATH;
    }

    /**
     * The JVM initializes this holder class once, on the first getEnvironmentUtil call, so only
     * one instance is ever created.
     */
    private static class EnvironmentUtilHolder {
        private static EnvironmentUtil environmentUtil = new EnvironmentUtil();
    }

	public static EnvironmentUtil getEnvironmentUtil() {
		return EnvironmentUtilHolder.environmentUtil;
	}
	
	private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * get Product Field Value 
     * @param json The json string to parse.
     * @param productFeild The productFeild to get.
     * @return String The value of the product field or empty String if it can't extract.
     */
	public static String getProductFeildValue(String json, String productFeild) {
		return getEnvironmentUtil().loadProductFeildValue(json, productFeild);
	}
	
	public String loadProductFeildValue(String json, String productFeild){
		String productFeildValue = ENVIRONMENT_NAME_EMPTY;
		// A null or empty input returns the empty string without parsing.
		if (Strings.isNullOrEmpty(json)) {
			return productFeildValue;
		}

		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> settings = objectMapper.readValue(json, Map.class);
			if (settings == null || settings.isEmpty()) {
				LOGGER.debug(productFeild + " read setting fail.");
				return productFeildValue;
			}
			Object value = settings.get(productFeild);
			return value instanceof String ? (String) value : productFeildValue;
		} catch (IOException e) {
			// Jackson parse errors are IOExceptions, so malformed JSON is logged and gives the
			// empty string instead of throwing.
			LOGGER.error("error when fetching "+ productFeild +"", e);
		}
		return productFeildValue;
}
    
    /**
     * get Environment Name in String format from the json string.
     * @param json The json string to parse.
     * @return String The value of the environmentName or empty String if it can't extract.
     */
    public static String getEnvironmentName(String json) {
    	return getEnvironmentUtil().loadEnvironmentName(json);
    }
    
    public synchronized String loadEnvironmentName(String json){
    	
    	// Reset before each read, because readEnvironmentNameFromSetting only ever sets the flag
    	// to true. Without this, a true from an earlier call would carry over.
    	this.dispalyEnvironmentName = false;
 		String environmentNameText = readEnvironmentNameFromSetting(json);
		// The flag separates "display turned off", which returns quietly, from "display on but
		// text missing", which logs a warning.
		if (!dispalyEnvironmentName){
			return ENVIRONMENT_NAME_EMPTY;
		}

		if (Strings.isNullOrEmpty(environmentNameText)) {
			LOGGER.warn("Environment name is empty");
			return ENVIRONMENT_NAME_EMPTY;
		}
		return environmentNameText;    	
    }
    
    @SuppressWarnings("unchecked")
    private String readEnvironmentNameFromSetting (String json){
        if (Strings.isNullOrEmpty(json)) {
            return ENVIRONMENT_NAME_EMPTY;
        }
        
        try {
            Map<String, Object> settings = objectMapper.readValue(json, Map.class);
            if (settings == null || settings.isEmpty()) {
                LOGGER.debug("loadEnvironmentName read setting fail.");
                return ENVIRONMENT_NAME_EMPTY;
            }
            String isShowEnvironmentName = String.valueOf(settings.get(ENVIRONMENT_NAME_DISPALY));
            // parseBoolean accepts only "true" in any case. For example, "TRUE" shows the name,
            // while "yes" or a missing value hides it.
            if (!Boolean.parseBoolean(isShowEnvironmentName)){
            	return ENVIRONMENT_NAME_EMPTY;
            }
            dispalyEnvironmentName = true;
            return (String)settings.get(ENVIRONMENT_NAME_DISPALY_TEXT);
        } catch (IOException e) {
            LOGGER.error("error when fetching environment Name", e);
        }
        return ENVIRONMENT_NAME_EMPTY;
    }

}
