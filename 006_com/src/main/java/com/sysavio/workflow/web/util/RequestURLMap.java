package com.sysavio.workflow.web.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The named actions of auth.xml by URL. A request is identified by the longest registered URL
 * that it ends with; the id is the action's name made safe for a JMX name, and maps back to the
 * name for display.
 */
public class RequestURLMap {
    private static final Map<String, String> idsByUrl = new ConcurrentHashMap<String, String>();
    private static final Map<String, String> namesById = new ConcurrentHashMap<String, String>();

    public static void add(String url, String name) {
        String id = name.replaceAll("[^A-Za-z0-9_. -]", "_");
        idsByUrl.put(url, id);
        namesById.put(id, name);
    }

    public static String getRequestId(String requestUrl) {
        String match = null;
        for (String url : idsByUrl.keySet()) {
            if (url.length() > 0 && requestUrl.endsWith(url)
                    && (match == null || url.length() > match.length())) {
                match = url;
            }
        }
        return match == null ? null : idsByUrl.get(match);
    }

    public static String getName(String id) {
        return id == null ? null : namesById.get(id);
    }
}
