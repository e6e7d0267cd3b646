/*
 * Polls remote settings on a schedule, keeps each path's raw JSON string in a cache, and notifies
 * that path's listeners whenever the string changes. On each run, every path a listener asks for,
 * except WF_LICENSE_SETTING, is fetched from the settings provider. WF_LICENSE_SETTING is then
 * built from the license provider's properties. A changed string is cached, parsed once into a
 * map, and delivered to each matching listener as a separate task on the same scheduler. When a
 * listener throws, its path is dropped from the cache, so the next run sees the path as changed
 * and notifies all of its listeners again.
 */
package com.sysavio.workflow.settings;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.core.settings.ISettingsProvider;
import com.sysavio.workflow.core.settings.SettingsPluginLoader;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.driver.boot.ILicenseProvider;
import com.sysavio.workflow.util.LicenseProviderFactory;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Loading remote setting and notify the changing.
 */
public class RemoteSettingsUpdateNotificationService implements Service {
    private static final Logger LOGGER = Logger.getLogger(RemoteSettingsUpdateNotificationService.class);
    private static final long DEFAULT_DELAY = 5L;
    /**
     * Both defaults are in seconds. start multiplies them by 1000 before passing them to the
     * scheduler, so by default the first run comes after 5 and later runs follow every 300.
     */
    private static final long DEFAULT_REFRESH_INTERVAL = 5 * 60L;

    private volatile ISettingsProvider settingsProvider;
    private long delay = DEFAULT_DELAY;
    private long interval = DEFAULT_REFRESH_INTERVAL;
    private List<ISettingUpdateListenter> updateListeners = Lists.newArrayList();
    /**
     * Maps a settings path to the last JSON string fetched for it. The polling task writes to it,
     * and listener tasks remove paths whose notification failed.
     */
    private Map<String, String> settingCache = Maps.newConcurrentMap();
    private Scheduler<Void> notificationScheduler = new Scheduler<>("RemoteSettingsUpdateNotificationService", 2, 10);

    protected Map<String, String> getSetting(String path) {
        return new SettingParser().getSetting(settingCache, path);
    }

    @Override
    public void start() {
        // The remoteSetting.refresh.interval system property overrides the interval, with the
        // current value, from setInterval or the default, passed as the fallback. The interval is
        // read only here, so later changes have no effect on the running schedule.
        interval = Configuration.toLong(System.getProperty("remoteSetting.refresh.interval"), interval);
        // Within each run, the settings-provider paths are handled before the license setting.
        notificationScheduler.schedule(() -> {
            handleNeptuneSetting();
            handleLicenseSetting();
        }, delay * 1000, interval * 1000);
    }

    private void handleNeptuneSetting() {
        if (getSettingsProvider() == null) {
            LOGGER.warn("NeptuneSettingsProvider is not properly setup, cannot get settings");
            return;
        }
        // A failure on one path is logged and does not stop the other paths. Because the cache
        // entry is left unchanged, the same path is fetched and compared again on the next run.
        for (String path : getNeptuneSettingFetchPath()) {
            try {
                String oldValue = settingCache.get(path);
                String newValue = getSettingsProvider().getPropertiesAsJSON(path);
                if (isValueChanged(oldValue, newValue)) {
                   settingCache.put(path, newValue);
                    LOGGER.debug("The setting[" + path + "] updated with value[" + newValue + "]");
                   notifyChanges(path);
                }
            } catch (Exception e) {
                LOGGER.warn("Refreshing Neptune setting[" + path + "] fail", e);
            }
        }
    }

    private Set<String> getNeptuneSettingFetchPath() {
        // The linked set fetches a path only once per run, even when several listeners share it,
        // such as the workflow application path. It also keeps the paths in listener order.
        Set<String> paths = Sets.newLinkedHashSet();
        for (ISettingUpdateListenter listenter : updateListeners) {
            if (ISettingUpdateListenter.WF_LICENSE_SETTING.equals(listenter.getPath())) {
                continue;
            } else {
                paths.add(listenter.getPath());
            }
        }
        return paths;
    }
    /**
     * fetching the WF_LICENSE_SETTING from the license provider, and convert it to json format.
     */
    private void handleLicenseSetting() {
        ILicenseProvider provider = LicenseProviderFactory.getLicenseProvider();
        if (provider == null) {
            LOGGER.warn("ILicenseProvider is not properly setup, cannot get settings");
            return;
        }
        try {
            Properties properties = provider.getProperties();
            String oldValue = settingCache.get(ISettingUpdateListenter.WF_LICENSE_SETTING);
            String newValue = new SettingParser().getSettingAsString(properties);
            if (isValueChanged(oldValue, newValue)) {
                settingCache.put(ISettingUpdateListenter.WF_LICENSE_SETTING, newValue);
                LOGGER.debug("setting[" + ISettingUpdateListenter.WF_LICENSE_SETTING + "] updated with value[" + newValue + "]");
                notifyChanges(ISettingUpdateListenter.WF_LICENSE_SETTING);
            }
        } catch (Exception e) {
            LOGGER.warn("refreshing Neptune setting[" + ISettingUpdateListenter.WF_LICENSE_SETTING + "] fail", e);
        }
    }

    private boolean isValueChanged(String oldValue, String newValue) {
        // A null old value, meaning a first fetch or a path removed after a listener failed,
        // always counts as changed. Otherwise the two strings are compared exactly.
        return  oldValue == null || !StringUtils.equals(oldValue, newValue);
    }

    private void notifyChanges(String path) {
        // The string is parsed once, and every listener for the path receives the same map. A
        // string that cannot be parsed yields an empty map.
        Map<String, String> setting = getSetting(path);
        for (ISettingUpdateListenter listener : updateListeners) {
            if (!path.equals(listener.getPath())) {
                continue;
            }
            // Each listener runs in its own task, so an exception in one listener does not stop
            // delivery to the others.
            notificationScheduler.schedule(() -> {
                try {
                    listener.changed(setting);
                } catch (Exception e) {
                    String msg = "Failed to notify the listener:" + listener.getPath() + "/" + listener.getClass().getName() + ". due to " + e.getMessage();
                    LOGGER.warn(msg);
                    // Removing the path makes the next run re-notify every listener on that path,
                    // not only the one that failed.
                    settingCache.remove(path);
                }
                return null;
            });
        }
    }

    @Override
    public void stop() {
        notificationScheduler.stop();
    }

    @Override
    public String getServiceName() {
        return RemoteSettingsUpdateNotificationService.class.getName();
    }

    protected ISettingsProvider getSettingsProvider() {
        if (settingsProvider == null) {
            // The provider is created on first use through the plugin loader. If the loader
            // returns null, the next call tries again.
            settingsProvider = new SettingsPluginLoader().createSettingsProvider();
        }
        return settingsProvider;
    }

    /**
     * Takes the interval in seconds. It only has an effect if called before start.
     */
    public void setInterval(int interval) {
        this.interval = interval;
    }


    /**
     * Takes the delay in seconds. It is read only in start.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void addUpdateListener(ISettingUpdateListenter listener) {
        updateListeners.add(listener);
    }
}
