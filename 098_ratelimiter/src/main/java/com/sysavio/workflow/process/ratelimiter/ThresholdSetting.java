/*
 * Holds the rate limiter's thresholds as a key-to-value map and turns raw values into checked
 * integers and component lists. The static build method walks the registered defaults, converts
 * each configured string by the type of its default, and stores the bypass components as a parsed
 * list; the result can be passed to setThresholds. Each getter coerces its entry to an integer and
 * substitutes a fallback when the value lies outside its accepted range. The allowed active
 * work-order count is the concurrency threshold scaled by the ratio percentage, and the
 * thread-pool size is derived from that count.
 */
package com.sysavio.workflow.process.ratelimiter;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sysavio.workflow.core.util.Configuration;
import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.message.producer.ComponentType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ThresholdSetting {
    /**
     * Cap applied before the 150% scaling in calculateThreadPoolSize.
     */
    private static final int MAX_THRADS = 1024;
    public static final int DEFAULT_ACTIVE_WO_THRESHOLD = 256;
    public static final int DEFAULT_ACTIVE_WO_RATIO_THRESHOLD = 70;
    public static final int DEFAULT_CPU_LOAD_THRESHOLD = 95;
    /**
     * setThresholds replaces this reference with the caller's map rather than copying it; an empty
     * map makes every getter fall back.
     */
    private Map<String, Object> thresHolds = Maps.newConcurrentMap();
    /**
     * Static and shared by every build call, so registerThreshold affects the whole process.
     */
    private static Map<String, Object> defaultThresHolds = Maps.newConcurrentMap();
    private static final Logger LOGGER = Logger.getLogger(ThresholdSetting.class);
    static {
        defaultThresHolds.put(IRateLimiter.CPU_LOAD_THRESHOLD_KEY, DEFAULT_CPU_LOAD_THRESHOLD);
        defaultThresHolds.put(IRateLimiter.ACTIVE_WO_THRESHOLD_KEY, DEFAULT_ACTIVE_WO_THRESHOLD);
        defaultThresHolds.put(IRateLimiter.ACTIVE_WO_RATIO_THRESHOLD_KEY, DEFAULT_ACTIVE_WO_RATIO_THRESHOLD);
        defaultThresHolds.put(IRateLimiter.BYPASS_COMPONENTS_KEY, ComponentType.RESOURCE_01VF14.toString());
    }

    /**
     * The default's type decides how build converts the configured string; a default that is not a
     * Double, Integer or String leaves the key out of build's result.
     */
    public static void registerThreshold(String key, Object defaultValue) {
        defaultThresHolds.put(key, defaultValue);
    }

    public static Map<String, Object> build(Map<String, String> setting) {
        Map<String, Object> thresholds = new HashMap<>();
        // Only registered keys are read; extra keys in setting are ignored.
        for (Map.Entry<String, Object> entry : defaultThresHolds.entrySet()) {
            String newValue = setting.get(entry.getKey());
            if (entry.getValue() instanceof Double) {
                Double value  = Configuration.toDouble(newValue, (Double) entry.getValue());
                thresholds.put(entry.getKey(), value);
            } else if (entry.getValue() instanceof Integer) {
                int value = Configuration.toInteger(newValue, (Integer) entry.getValue());
                thresholds.put(entry.getKey(), value);
            } else if (entry.getValue() instanceof String) {
                // String values are taken as-is when present and fall back to the default when
                // absent, so the bypass key yields the default component when unset.
                thresholds.put(entry.getKey(), newValue == null ? entry.getValue() : newValue);

            }
        }
        Object componets = thresholds.get(IRateLimiter.BYPASS_COMPONENTS_KEY);
        // The bypass entry becomes a parsed List<ComponentType>, which getByPassComponents casts
        // back, so a map not made by build must also hold a list under this key.
        thresholds.put(IRateLimiter.BYPASS_COMPONENTS_KEY, loadByPassComponents(componets));
        if(thresholds.isEmpty()){
            LOGGER.warn("Cannot find valid threshold setting fro RateLimiter: " + Watch.toString(setting));
        }
        return thresholds;
    }

    public void setThresholds(Map<String, Object> thresHolds) {
        this.thresHolds = thresHolds;
    }

    public Integer getCpuLoadThreshold() {
        Integer cpuLoad = Configuration.toInteger(this.thresHolds.get(IRateLimiter.CPU_LOAD_THRESHOLD_KEY), -1);
        // Missing or out-of-range values become 100; with loads of at most 100, as the JMX
        // implementation reports, that threshold never trips.
        return isValidCPUThreasHold(cpuLoad) ? cpuLoad : 100;
    }

    public Integer getConcurrencyThreshold() {
        Integer concurrency = Configuration.toInteger(this.thresHolds.get(IRateLimiter.ACTIVE_WO_THRESHOLD_KEY), -1);
        // Accepted range is 32–4096; anything else, including a missing key read as -1, yields
        // 256.
        return isValidConcurrentWO(concurrency) ? concurrency : DEFAULT_ACTIVE_WO_THRESHOLD;
    }

    /**
     * get the configuration ratio of concurrency WO threshold or ratio,
     * @return
     */
    public Integer getConcurrencyRatioThreshold() {
        Object value = this.thresHolds.get(IRateLimiter.ACTIVE_WO_RATIO_THRESHOLD_KEY);
        Integer ratio = Configuration.toInteger(value, -1);
        // Out-of-range or missing values yield 100, so the full concurrency threshold applies,
        // whereas build supplies 70.
        return isValidConcurrencyRatioWO(ratio) ? ratio : 100;
    }

    public List<ComponentType> getByPassComponents() {
        Object value = this.thresHolds.get(IRateLimiter.BYPASS_COMPONENTS_KEY);
        // With no entry, the registered default string is parsed again on each call.
        return value == null ? loadByPassComponents(defaultThresHolds.get(IRateLimiter.BYPASS_COMPONENTS_KEY)) : (List<ComponentType>) value;
    }

    /**
     * load the by pass components from configuration under ${IRateLimiter#BYPASS_COMPONENTS_KEY} of the setting
     * properties.
     *
     * @return a set of {@link ComponentType} that the {@link IRateLimiter} can be bypassed.
     */
    private static List<ComponentType> loadByPassComponents(Object value) {
        List<ComponentType> componentTypes = Lists.newArrayList();
        if (value != null) {
            // Names are split on commas and any for which toType returns null are dropped, so an
            // empty or unrecognised value gives an empty list.
            String[] names = StringUtils.split((String) value, ",");
            for (String name : names) {
                ComponentType type = ComponentType.toType(name);
                if (type != null) {
                    componentTypes.add(type);
                }
            }
        }
        return componentTypes;
    }

    public Map<String, Object> getProps() {
        return thresHolds;
    }

    /**
     * Check if the cpu threshold set is valid or not.
     *
     * @param cpuLoadThreshold cpu load threshold
     * @return true if the set value is a appropriate value, otherwise return false.
     */
    public static boolean isValidCPUThreasHold(int cpuLoadThreshold) {
        // Maximum cpu threshold is set to 100%, if the limiter is larger than 100% means the the rate limiter will not work
        // at that case.
        return cpuLoadThreshold >= 10 && cpuLoadThreshold <= 100;
    }

    public static boolean isValidConcurrentWO(int activeWOThreshold) {
        return activeWOThreshold >= 32 && activeWOThreshold <= 4096;
    }

    public static boolean isValidConcurrencyRatioWO(int ratio) {
        return ratio >= 20 && ratio <= 200;
    }

    public int calculateThreadPoolSize() {
        int allowToActiveWOCount = getAllowActiveWorkOrderCount();
        // With 179 allowed the size is (int)(179 × 1.5) = 268; the largest allowed count, 4096 at
        // 200% = 8192, is capped to 1024 and gives 1536.
        int threadPoolMaxSize = allowToActiveWOCount > MAX_THRADS ? MAX_THRADS : allowToActiveWOCount;
        threadPoolMaxSize = NumberUtils.getPercentage(threadPoolMaxSize, 150);
        return threadPoolMaxSize;
    }

    public int getAllowActiveWorkOrderCount() {
        int activeWOThreshold = getConcurrencyThreshold();
        int activeWORatio = getConcurrencyRatioThreshold();
        // Truncated product: 256 at 70% is 179.2, giving 179; ratios above 100 raise the limit, up
        // to 4096 at 200% = 8192.
        return  NumberUtils.getPercentage(activeWOThreshold, activeWORatio);
    }
}
