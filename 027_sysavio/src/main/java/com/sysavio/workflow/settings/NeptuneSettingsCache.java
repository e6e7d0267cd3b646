package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.service.internal.DistributedCache;

/**
 * Cache for Neptune Settings
 *
 */
public class NeptuneSettingsCache extends DistributedCache<String>
{
    /**
     * Service Name
     */
    public static final String SERVICE_NAME_NEPTUNE_SETTINGS_CACHE = "WFS:NeptuneSettingsCache";

    /**
     * Cache key for the email settings JSON. The loader service refreshes this path by default,
     * and the loader looks the cache up by SERVICE_NAME_NEPTUNE_SETTINGS_CACHE.
     */
    public static final String KEY_SETTINGS_EMAIL = "com.ericsson.cms.email";

    /**
     * Constructs the distributed cache.
     *
     * @param neptuneSettingSize size of cache
     */
    public NeptuneSettingsCache(int neptuneSettingSize)
    {
        super(SERVICE_NAME_NEPTUNE_SETTINGS_CACHE, neptuneSettingSize);
    }

    /**
     * Constructs the distributed cache.
     */
    public NeptuneSettingsCache()
    {
        super(SERVICE_NAME_NEPTUNE_SETTINGS_CACHE);
    }
}
