package com.sysavio.workflow.settings;

import java.util.Map;

/**
 * Interface for remote setting update listener
 */
public interface ISettingUpdateListenter {
    /**
     * Path that is read from the license provider instead of the settings provider. Listeners
     * return it from getPath to receive license properties.
     */
    public final static String WF_LICENSE_SETTING = "WF_LICENSE_SETTING";

    /**
     * return the path of the setting of concerns.
     * 
     * @return the path of the setting of interests
     */
    public String getPath();
       
    /**
     * notification for the setting change
     * 
     * @param setting the content of the setting of interests
     */
    public void changed(Map<String, String> setting);
}
