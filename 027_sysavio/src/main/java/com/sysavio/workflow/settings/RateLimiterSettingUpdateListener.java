/*
 * Builds rate limiter thresholds from the workflow application settings and applies them in a
 * fixed order. The thresholds go first to the rate limiter itself. Next comes the process
 * manager's token thread pool size, then the exchange binding for the components the limiter
 * bypasses. The pool size and the bypass list are both read back from the rate limiter after
 * setThresholds, so that call has to come first.
 */
package com.sysavio.workflow.settings;

import com.sysavio.workflow.core.util.Watch;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.message.producer.IWorkOrderByPassingExchangeRebindingService;
import com.sysavio.workflow.process.ratelimiter.IRateLimiter;
import com.sysavio.workflow.process.ratelimiter.ThresholdSetting;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.util.Assert;

/**
 * Listener for update Rate limiter setting.
 */
public class RateLimiterSettingUpdateListener implements ISettingUpdateListenter {
    private static final Logger LOGGER = Logger.getLogger(RateLimiterSettingUpdateListener.class);
    public static final String WORKFLOW_APPLICATION_PATH = "com.sysavio.workflow.application";
    @Override
    public String getPath() {
        return WORKFLOW_APPLICATION_PATH;
    }

    @Override
    public void changed(Map<String, String> setting) {
        IRateLimiter rateLimiter = ServiceLookup.lookupRateLimiter(5000L, 500L);
        Assert.notNull(rateLimiter, "Cannot find the RateLimter Plugin");
        update(rateLimiter, setting);
    }

    public void update(IRateLimiter rateLimiter, Map<String, String> settings) {
        Map<String, Object> thresholds = ThresholdSetting.build(settings);
        // When ThresholdSetting.build yields no thresholds, none of the three services is changed
        // and only a warning is logged.
        if (thresholds.isEmpty()) {
            LOGGER.warn("Cannot find valid threshold setting for RateLimiter: " + Watch.toString(settings));
            return;
        }
        rateLimiter.setThresholds(thresholds);
        IProcessManagerService pm = ServiceLookup.forceExecute(ServiceLookup::findProcessManagerService, "Look up Process Manager", 5000L, 1000L);
        // The process manager lookup runs after the thresholds are set. If it yields null, this
        // Assert throws IllegalArgumentException and the rate limiter keeps its new thresholds,
        // while the pool size and the bindings stay unchanged.
        Assert.notNull(pm, "Cannot find Process Manager service.");
        int threadPoolMaxSize = rateLimiter.getThresholdSetting().calculateThreadPoolSize();
        pm.setTokenThreadPoolSize(threadPoolMaxSize, 50);
        IWorkOrderByPassingExchangeRebindingService bindingService =
                ServiceLookup.forceExecute(ServiceLookup::findWorkOrderByPassingExchangeRebindingService, "Look up IWorkOrderByPassingExchangeRebindingService", 5000L, 1000L);
       // The binding update uses the bypass components as they stand after the new thresholds have
       // been applied.
       bindingService.updateExchangeBinding(rateLimiter.getByPassComponents());
       LOGGER.debug("Update the Rate Limiter threshold setting : " + Watch.toString(thresholds));

    }
}
