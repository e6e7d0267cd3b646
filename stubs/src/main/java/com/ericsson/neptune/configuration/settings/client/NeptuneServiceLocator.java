// Stand-in for com.ericsson.neptune.configuration.settings.client.NeptuneServiceLocator (Ericsson Neptune settings
// client, not on any registry): the base URL of the Neptune platform's HTTP services (settings, users, licensing).
// The properties given to setProp (the program's service.properties: neptune_base_url, is_NT_env) name it; the
// system property neptune_base_url, when set, wins over them (to reach a stand-in server); without either, the
// platform's usual https://localhost:8443.
package com.ericsson.neptune.configuration.settings.client;

import java.util.Properties;

public final class NeptuneServiceLocator {

    public static final String NEPTUNE_BASE_URL = "neptune_base_url";
    public static final String IS_NT_ENVIRONMENT = "is_NT_env";
    public static final String DEFAULT_BASE_URL = "https://localhost:8443";

    private static volatile Properties prop = new Properties();

    private NeptuneServiceLocator() {
    }

    public static void setProp(Properties properties) {
        Properties copy = new Properties();
        if (properties != null) {
            copy.putAll(properties);
        }
        prop = copy;
    }

    /**
     * @param isUseSSLCert whether the caller needs the https address; a configured URL is used as it is either way
     * @return the base URL, without a trailing slash
     */
    public static String baseURL(boolean isUseSSLCert) {
        String url = System.getProperty(NEPTUNE_BASE_URL);
        if (url == null || url.trim().isEmpty()) {
            url = prop.getProperty(NEPTUNE_BASE_URL);
        }
        if (url == null || url.trim().isEmpty()) {
            url = DEFAULT_BASE_URL;
        }
        url = url.trim();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
