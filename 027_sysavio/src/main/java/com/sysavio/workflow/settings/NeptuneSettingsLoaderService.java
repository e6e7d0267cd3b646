package com.sysavio.workflow.settings;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * this is a service to load Neptune Setting to cache periodically
 *
 */
public class NeptuneSettingsLoaderService implements Service
{
    private static final long DEFAULT_DELAY = 5;

    private static final TimeUnit DEFAULT_TIME_UNIT = TimeUnit.SECONDS;
    /**
     * 1800 / 2 = 900, which is a 15 minute refresh with the default unit of seconds.
     */
    private static final long DEFAULT_REFRESH_INTERVAL = 1800 / 2;

    private static final Logger LOGGER = Logger.getLogger(NeptuneSettingsLoaderService.class);

    private ScheduledExecutorService scheduledExecutorService;

    private ISettingsProvider settingsProvider;

    private NeptuneSettingsCache neptuneSettingsCache;

    /**
     * property path parameters for retrieving properties
     */
    private String[] paths = new String[] { NeptuneSettingsCache.KEY_SETTINGS_EMAIL };

    /**
     * Delay, interval and unit are read only when start() schedules the task, so changing them
     * afterwards has no effect on the running schedule.
     */
    private long delay = DEFAULT_DELAY;
    private long interval = DEFAULT_REFRESH_INTERVAL;
    private TimeUnit unit = DEFAULT_TIME_UNIT;

    private IClusterService clusterService;

    /**
     * Constructor which creates the scheduled executor
     */
    public NeptuneSettingsLoaderService()
    {
        // A single thread means refresh runs never overlap. The executor is created only here, so
        // after stop() a second start() is rejected.
        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    @Override
    public void start()
    {
        // Fails fast before scheduling rather than failing on every tick.
        if (getNeptuneSettingsCache() == null)
        {
            throw new IllegalStateException("NeptuneSettingsCache is not ready for use");
        }

        // An exception escaping run() cancels all later runs of a fixed-rate task, which is why
        // each path is refreshed inside its own try block.
        scheduledExecutorService.scheduleAtFixedRate(new Runnable()
        {

            @Override
            public void run()
            {
                // The cluster service may not be registered yet; the lookup is retried on the next tick.
                if (getClusterService() == null)
                {
                    LOGGER.warn("Cluster service is not available, skip Neptune Setting loading");
                    return;
                }
                // Only master node can fresh Neptune Cache
                if (!getClusterService().isMaster())
                {
                    LOGGER.info("Not a master node, skip Neptune Setting loading");
                    return;
                }
                // A null provider is not fatal. Creation through the plugin loader is retried on
                // the next tick.
                if (getSettingsProvider() == null)
                {
                    LOGGER.warn("NeptuneSettingsProvider is not properly setup, cannot get settings");
                    return;
                }
                for (String path : paths)
                {
                    try
                    {
                        String oldValue = getNeptuneSettingsCache().get(path);
                        String newValue = getSettingsProvider().getPropertiesAsJSON(path);
                        // Writes only when the value changed. A missing cache entry is always
                        // written, even when the provider returned null.
                        if (oldValue == null || !StringUtils.equals(oldValue, newValue))
                        {
                            getNeptuneSettingsCache().add(path, newValue);
                            LOGGER.info("setting[" + path + "] updated with value[" + newValue + "]");
                        }
                    }
                    catch (Exception e)
                    {
                        // A failing path is logged and the remaining paths are still refreshed.
                        LOGGER.warn("refreshing Neptune setting[" + path + "] fail", e);
                    }
                }

            }

        }, delay, interval, unit);
    }

    @Override
    public void stop()
    {
        // Lets a refresh already running finish, and prevents any later runs.
        scheduledExecutorService.shutdown();
    }

    @Override
    public String getServiceName()
    {
        return NeptuneSettingsLoaderService.class.getName();
    }

    /**
     * Sets the settings provider for this instance.
     *
     * @param settingsProvider settings provider
     */
    protected void setSettingsProvider(final ISettingsProvider settingsProvider)
    {
        this.settingsProvider = settingsProvider;
    }

    /**
     * @return the current settings provider or lazy create one from the settings plugin
     */
    protected ISettingsProvider getSettingsProvider()
    {
        if (settingsProvider == null)
        {
            final SettingsPluginLoader settingsPluginLoader = new SettingsPluginLoader();
            settingsProvider = settingsPluginLoader.createSettingsProvider();
        }
        return settingsProvider;
    }

    /**
     * Sets refresh intervals
     *
     * @param intervalInSeconds interval in seconds
     */
    public void setInterval(int intervalInSeconds)
    {
        // The value is interpreted in the configured unit, which is seconds only by default.
        interval = intervalInSeconds;
    }

    /**
     * Sets delay to trigger scheduled thread pool at specific time
     *
     * @param delay specified time
     */
    public void setDelay(long delay)
    {
        this.delay = delay;
    }

    /**
     * Sets the TimeUnit used for setting interval
     *
     * @param unit TimeUnit
     */
    public void setUnit(TimeUnit unit)
    {
        this.unit = unit;
    }

    /**
     * Set the json path parameter
     *
     * @param paths parameters
     */
    public void setSettingPaths(String[] paths)
    {
        // The task reads this array on every tick, so the new paths take effect at the next run.
        this.paths = paths;
    }

    /**
     * Get distributed Neptune Settings cache.
     *
     * @return neptuneSettingsCache
     */
    private NeptuneSettingsCache getNeptuneSettingsCache()
    {
        if (neptuneSettingsCache == null)
        {
            neptuneSettingsCache =
                    (NeptuneSettingsCache) ServiceRegistry.getDefault().lookup(
                            NeptuneSettingsCache.SERVICE_NAME_NEPTUNE_SETTINGS_CACHE);
        }
        return neptuneSettingsCache;
    }

    /**
     * Sets the Neptune settings cache.
     *
     * @param neptuneSettingsCache The Neptune settings cache
     */
    protected void setNeptuneSettingsCache(NeptuneSettingsCache neptuneSettingsCache)
    {
        this.neptuneSettingsCache = neptuneSettingsCache;
    }

    /**
     * The registry lookup is repeated until it returns non-null, then cached.
     */
    private IClusterService getClusterService()
    {
        if (clusterService == null)
        {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    protected void setClusterService(IClusterService clusterService)
    {
        this.clusterService = clusterService;
    }

}
