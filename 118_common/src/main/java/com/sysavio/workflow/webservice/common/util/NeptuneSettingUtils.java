/*
 * Gives static access to grouped string settings through one cached provider, which is configured
 * once when the class loads.
 */
package com.sysavio.workflow.webservice.common.util;

import com.ericsson.neptune.configuration.settings.client.CachedNeptuneSettingProvider;
import com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public class NeptuneSettingUtils {
    private static final CachedNeptuneSettingProvider SETTINGS_PROVIDER;

    static{
        Properties prop = new Properties();
        prop.setProperty("is_NT_env", "true");
        prop.setProperty("neptune_base_url", "https://app:8443");
        NeptuneServiceLocator.setProp(prop);

        String disableCache = System.getProperty("disableNeptuneSettingCache");
        SETTINGS_PROVIDER = new CachedNeptuneSettingProvider();
        // A JVM system property equal to "true" sets the cache expiry to zero. Any other value, or
        // none, keeps entries for one minute.
        if ("true".equals(disableCache)) {
            SETTINGS_PROVIDER.setExpireTimeMillis(0);
        } else {
            SETTINGS_PROVIDER.setExpireTimeMillis(TimeUnit.MINUTES.toMillis(1)); // default to 1 minute
        }
    }

    private NeptuneSettingUtils(){

    }


    public static Map<String, String> getNeptuneSettings(String settingGroup){
        return SETTINGS_PROVIDER.getProperties(settingGroup);
    }

    public static String getNeptuneSettingValue(String settingGroup, String settingKey){
        // Looks the key up in the group's map and casts the value to String; a missing key gives
        // null.
        return (String) SETTINGS_PROVIDER.getProperties(settingGroup).get(settingKey);
    }
}
