// Stand-in for com.ericsson.neptune.configuration.settings.client.NeptuneSettingsProvider (Ericsson Neptune settings
// client, not on any registry): reads and writes a setting group of the Neptune settings service over HTTP:
// GET BASE/cms/services/settings/GROUP answers the group as a JSON object of key to value, PUT to the same URL
// with a JSON object updates the keys it holds and leaves the others (BASE from NeptuneServiceLocator). A group that
// can't be read (service not reached, error answer) reads as empty, so its keys are absent; saving raises the error.
package com.ericsson.neptune.configuration.settings.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.ResponseEntity;
import com.mediakind.neptune.common.http.SSLMode;
import com.mediakind.neptune.common.http.exception.RequestException;
import com.mediakind.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class NeptuneSettingsProvider {

    public static final String SETTINGS_PATH = "/cms/services/settings/";

    private static final Logger LOGGER = Logger.getLogger(NeptuneSettingsProvider.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE =
            new TypeReference<LinkedHashMap<String, Object>>() { };

    private final CommonHttpClient client = new CommonHttpClient.CommonHttpClientBuilder()
            .connectionTimeOut(10 * 1000).socketTimeOut(30 * 1000)
            .sslMode(Boolean.getBoolean("neptune.ssl.acceptAll") ? SSLMode.ACCEPT_ALL : SSLMode.CERT).build();

    /** The settings of a group; an empty map when the service has none or can't be read. */
    public Map<String, String> getProperties(String moduleName) {
        Map<String, String> result = new HashMap<>();
        Map<String, Object> raw;
        try {
            raw = parse(getPropertiesAsJSON(moduleName));
        } catch (RequestException e) {
            LOGGER.warn("Settings of " + moduleName + " not read: " + e.getMessage());
            return result;
        }
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            result.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
        }
        return result;
    }

    /** The settings of a group as the service's JSON text. */
    public String getPropertiesAsJSON(String moduleName) {
        ResponseEntity r = client.sendHttpRequest(url(moduleName), null, HttpMethod.GET, jsonHeaders());
        if (r.getStatusCode() == 404) {
            return "{}";
        }
        client.validateResponse(r);
        return r.getBody() == null || r.getBody().trim().isEmpty() ? "{}" : r.getBody();
    }

    /** Updates the given keys of a group. */
    public void saveSettings(String moduleName, Map<String, String> props) throws Exception {
        String body = MAPPER.writeValueAsString(props);
        client.validateResponse(client.sendHttpRequest(url(moduleName), body, HttpMethod.PUT, jsonHeaders()));
    }

    public void saveSingleSetting(String moduleName, String key, String value) throws Exception {
        saveSettings(moduleName, Collections.singletonMap(key, value));
    }

    private static String url(String moduleName) {
        try {
            return NeptuneServiceLocator.baseURL(true) + SETTINGS_PATH + URLEncoder.encode(moduleName, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> jsonHeaders() {
        Map<String, String> h = new HashMap<>();
        h.put("Accept", "application/json");
        h.put("Content-Type", "application/json");
        return h;
    }

    private static Map<String, Object> parse(String json) {
        try {
            return MAPPER.readValue(json, MAP_TYPE);
        } catch (IOException e) {
            throw new UncheckedIOException("settings answer is not a JSON object: " + json, e);
        }
    }
}
