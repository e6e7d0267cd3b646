/*
 * Starts a new token through a one-shot callable. For a root token it first records the process's
 * cluster partition in the _partition variable and claims ownership. It then fills in the title
 * brief and checks three cases in order: the ingest limit applies, so the token fails; the driver
 * is halted, so a RUNNING metrics record is written and the token is suspended; otherwise the
 * token starts. Each outcome except the failure is counted. Settings come from the process manager
 * properties on every call.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.driver.TitleFieldPopulator;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.metrics.log.MetricsBuilder;
import com.sysavio.workflow.metrics.log.WorkorderMetricsLogger;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class StartToken extends OneShotTokenCallable {
    private static final long serialVersionUID = -3471049028794105401L;
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(StartToken.class));

    /**
     * Transient, so it is null after deserialization and is looked up again by getClusterService.
     */
    private transient IClusterService clusterService;

    /**
     * Holds the parsed selector keys once getIngestionSelectorKeys has run; it is not transient,
     * so the parsed list is serialized with the callable.
     */
    private Collection<String> ingestionSelectorKeys = null;

    private transient MetricsBuilder metricsBuilder;

    public StartToken(CustomToken token) {
        super(token);
    }

    protected Callable<CustomToken> innerCallable(final CustomToken token) {
        return new Callable<CustomToken>() {
            public CustomToken call() throws Exception {
                // The partition and owner steps sit outside the try block, so an exception there
                // leaves call instead of being logged.
                if (token.isRoot()) {
                    WorkflowProcess process = token.getProcessInstance();

                    // Store the cluster partition of this process in the _partition variable.
                    process.getContextInstance().setVariable("_partition", getClusterService().getPartitionId(process.getId()));

                    ProcessFinder.updateOwner(process);
                }
                try {
                    TitleFieldPopulator.populateTitleBrief(token);

                    if (limitExceeded(token)) {
                        token.fail(ErrorCategory.UNHANDLED_EXCEPTION, "License violation: ingest limit exceeded");
                    } else {
                        // The metrics record marks the process RUNNING before the suspend, so the
                        // pause event that follows is shown against a running state.
                        if (getIsHalted()) {
                            writeProcessLogToCounteractPauseEventForVisualize(token);

                            token.suspend();
                            counter().paused(token);
                        } else {
                            token.start();
                            counter().started(token);
                        }
                    }
                } catch (StackOverflowError e) {
                    handleStackOverflowError(token, e);
                } catch (Exception t) {
                    LOGGER.error(token, t);
                }
                return token;
            }
        };
    }

    /**
     * The limit applies only to root tokens, when create.limit.exceeded is "true" and the template
     * carries one of the configured selector keys.
     */
    private boolean limitExceeded(CustomToken token) {
        return token.isRoot() && Boolean.parseBoolean(getProperty("create.limit.exceeded"))
            && match(token.getProcessInstance().getProcessDefinition());
    }

    private boolean match(WorkflowTemplate template) {
        // The comma-separated list is not trimmed; for example "a, b" gives "a" and " b", so a
        // selector key "b" does not match.
        Collection<String> selectors = Arrays.asList(getProperty("com.sysavio.workflow.process.runtime.selectorKeys", "").split(","));
        if (!selectors.isEmpty()) {
            for (Selector selector : template.getSelectorKeys()) {
                if (selectors.contains(selector.getSelectionKey())) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean getIsHalted() {
        return Boolean.parseBoolean(getProperty("isDriverHalted"));
    }

    private String getProperty(String property) {
        return ServiceLookup.findProcessManagerService().getProperties().getProperty(property);
    }

    private String getProperty(String property, String defaultValue) {
        return ServiceLookup.findProcessManagerService().getProperties().getProperty(property, defaultValue);
    }

    protected IClusterService getClusterService() {
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }
        return clusterService;
    }

    private void writeProcessLogToCounteractPauseEventForVisualize(final CustomToken token) {
        Map<String, Object> metricsMap = getMetricsBuilder().getProcessMetrics(token, getIngestionSelectorKeys());
        metricsMap.put("adminStatus", ProcessStatus.RUNNING);
        metricsMap.put("status", ProcessStatus.RUNNING);
        WorkorderMetricsLogger.writeLog(metricsMap);
    }

    public Collection<String> getIngestionSelectorKeys() {
        if (ingestionSelectorKeys == null) {
            String keys = getProperty("com.sysavio.workflow.process.runtime.selectorKeys");
            // A blank or missing property gives an empty set rather than a list holding one empty
            // string.
            ingestionSelectorKeys = StringUtils.isNotBlank(keys) ? Arrays.asList(keys.split(",")) : Collections.<String>emptySet();
        }
        return ingestionSelectorKeys;
    }

    private MetricsBuilder getMetricsBuilder() {
        // Returns the field when it is set; otherwise a new builder is created on each call.
        return (metricsBuilder == null) ? new MetricsBuilder() : metricsBuilder;
    }
}
