// Stand-in for com.ericsson.neptune.configuration.settings.client.CachedNeptuneSettingProvider (Ericsson Neptune
// settings client, not on any registry): a NeptuneSettingsProvider that keeps each group it read for a while
// (setExpireTimeMillis; one minute unless set; 0 reads every time). Saving a group drops its cached copy.
package com.ericsson.neptune.configuration.settings.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CachedNeptuneSettingProvider extends NeptuneSettingsProvider {

    private static final class Entry {
        final Map<String, String> values;
        final long readAt;

        Entry(Map<String, String> values, long readAt) {
            this.values = values;
            this.readAt = readAt;
        }
    }

    private final Map<String, Entry> cache = new ConcurrentHashMap<>();
    private volatile long expireTimeMillis = 60 * 1000L;

    public void setExpireTimeMillis(long expireTimeMillis) {
        this.expireTimeMillis = expireTimeMillis;
    }

    public long getExpireTimeMillis() {
        return expireTimeMillis;
    }

    @Override
    public Map<String, String> getProperties(String moduleName) {
        long now = System.currentTimeMillis();
        Entry e = cache.get(moduleName);
        if (e == null || now - e.readAt >= expireTimeMillis) {
            e = new Entry(Collections.unmodifiableMap(new HashMap<>(super.getProperties(moduleName))), now);
            cache.put(moduleName, e);
        }
        return new HashMap<>(e.values);
    }

    @Override
    public void saveSettings(String moduleName, Map<String, String> props) throws Exception {
        try {
            super.saveSettings(moduleName, props);
        } finally {
            cache.remove(moduleName);
        }
    }
}
