/*
 * Wraps one settings client, built once when the class loads, and passes group and key lookups
 * straight to it.
 */
package com.sysavio.workflow.webservice.common.util;

import com.ericsson.cms.service.api.neptunesetting.NeptuneSettingClient;

import java.util.Map;

public class NeptuneSettingUtils {
     
    private static final NeptuneSettingClient NEPTUNE_SETTING_CLIENT;
    
    static {
        // The base address is fixed here, so every lookup through this class goes to that one
        // service.
        NEPTUNE_SETTING_CLIENT = new NeptuneSettingClient.NeptuneSettingClientBuilder().baseURL("https://settings-host.example:8443").build();
    }
    
    private NeptuneSettingUtils() {}
    
    public static Map<String, String> getNeptuneSettings(String settingGroup){
       return NEPTUNE_SETTING_CLIENT.getSettings(settingGroup);
    }
    
    public static String getNeptuneSettingValue(String settingGroup, String settingKey){
        return NEPTUNE_SETTING_CLIENT.getSetting(settingGroup, settingKey);
     }

}
