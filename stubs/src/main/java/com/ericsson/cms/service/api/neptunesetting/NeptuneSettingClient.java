// Stand-in for com.ericsson.cms.service.api.neptunesetting.NeptuneSettingClient (Ericsson CMS service API, not on
// any registry): reads setting groups from the Neptune settings service at the base URL given to its builder
// (GET BASE/cms/services/settings/GROUP, a JSON object of key to value). The system property neptune_base_url, when
// set, wins over the builder's URL (to reach a stand-in server). A group that can't be read (service not reached,
// error answer) raises RequestException; one the service doesn't hold (404) reads as empty.
package com.ericsson.cms.service.api.neptunesetting;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.ResponseEntity;
import com.mediakind.neptune.common.http.SSLMode;
import com.mediakind.neptune.common.http.util.HttpMethod;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NeptuneSettingClient {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String baseURL;
    private final CommonHttpClient client;

    private NeptuneSettingClient(NeptuneSettingClientBuilder builder) {
        String override = System.getProperty("neptune_base_url");
        String url = override != null && !override.trim().isEmpty() ? override.trim() : builder.baseURL;
        if (url == null) {
            throw new IllegalStateException("no base URL for the Neptune settings service");
        }
        this.baseURL = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        this.client = new CommonHttpClient.CommonHttpClientBuilder().connectionTimeOut(10 * 1000)
                .socketTimeOut(30 * 1000)
                .sslMode(Boolean.getBoolean("neptune.ssl.acceptAll") ? SSLMode.ACCEPT_ALL : SSLMode.CERT).build();
    }

    /** The settings of a group; an empty map when the service has none. */
    public Map<String, String> getSettings(String settingGroup) {
        String url;
        try {
            url = baseURL + "/cms/services/settings/" + URLEncoder.encode(settingGroup, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        ResponseEntity r = client.sendHttpRequest(url, null, HttpMethod.GET,
                Collections.singletonMap("Accept", "application/json"));
        if (r.getStatusCode() == 404) {
            return new HashMap<>();
        }
        client.validateResponse(r);
        try {
            Map<String, Object> raw = MAPPER.readValue(r.getBody().isEmpty() ? "{}" : r.getBody(),
                    new TypeReference<LinkedHashMap<String, Object>>() { });
            Map<String, String> result = new HashMap<>();
            raw.forEach((k, v) -> result.put(k, v == null ? null : String.valueOf(v)));
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException("settings answer is not a JSON object", e);
        }
    }

    /** One setting of a group; null when the group has no such key. */
    public String getSetting(String settingGroup, String settingKey) {
        return getSettings(settingGroup).get(settingKey);
    }

    public static class NeptuneSettingClientBuilder {

        private String baseURL;

        public NeptuneSettingClientBuilder baseURL(String baseURL) {
            this.baseURL = baseURL;
            return this;
        }

        public NeptuneSettingClient build() {
            return new NeptuneSettingClient(this);
        }
    }
}
