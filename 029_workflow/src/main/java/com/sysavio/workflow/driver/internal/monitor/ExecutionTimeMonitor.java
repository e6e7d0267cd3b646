/*
 * Records how long each finished root workflow process ran, in whole seconds, into one of four
 * MetricSample objects that the constructor registers as MBeans on the platform MBean server.
 * receive keeps only STOPPED events of root tokens and hands each one to a single scheduler, so
 * handleEvent runs off the publishing thread. handleEvent first loads the ingestion selector keys
 * from the process manager properties if they are not yet loaded. A process whose template shares
 * any selector key with that list counts as ingest. Otherwise the template's Category annotations
 * pick the distribution, content processing or title list processing samples, and one process can
 * land in several of them.
 */
package com.sysavio.workflow.driver.internal.monitor;

import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.monitor.core.MetricSample;

import java.lang.management.ManagementFactory;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.management.ObjectName;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Acts as a low-priority event colleague named execution-timer, and all metric updates happen on
 * tasks it schedules itself.
 */
public class ExecutionTimeMonitor implements IColleague {

    private static final Logger LOGGER = Logger.getLogger(ExecutionTimeMonitor.class);

    private static final String MBEAN_NAME_CONTENT_PROCESSING = "com.sysavio.watchpoint:type=ExecutionTime,name=contentprocessing_wo_duration";
    private static final String MBEAN_NAME_DISTRIBUTION = "com.sysavio.watchpoint:type=ExecutionTime,name=distribution_wo_duration";
    private static final String MBEAN_NAME_TITLE_LIST_PROCESSING = "com.sysavio.watchpoint:type=ExecutionTime,name=titlelistprocessing_wo_duration";
    private static final String MBEAN_NAME_INGEST = "com.sysavio.watchpoint:type=ExecutionTime,name=ingest_wo_duration";

    public static final String ANNOTATION_DISTRIBUTION = "@Category(\"Distribution\")";
    public static final String ANNOTATION_CONTENT_PROCESSING = "@Category(\"ContentProcessing\")";
    public static final String ANNOTATION_LOCAL_PROCESSING = "@Category(\"LocalContentProcessing\")";
    public static final String ANNOTATION_TITLE_LIST_PROCESSING = "@Category(\"TitleListProcessing\")";

    private final MetricSample timeForContentProcessingTemplates = new MetricSample(MBEAN_NAME_CONTENT_PROCESSING);

    private final MetricSample timeForDistributionTemplates = new MetricSample(MBEAN_NAME_DISTRIBUTION);

    private final MetricSample timeForTitleListProcessingTemplates = new MetricSample(MBEAN_NAME_TITLE_LIST_PROCESSING);

    /**
     * Assigned in the constructor rather than inline, and registered under its own name as its
     * ObjectName like the other three samples.
     */
    private final MetricSample timeForIngestTemplates;

    private ISchedulerService<Void> scheduler;

    /**
     * Null until the first handled event and then kept. It is volatile so a value set on the
     * scheduler thread is seen by later reads. An empty collection means no process is ever
     * counted as ingest.
     */
    private volatile Collection<String> ingestionSelectorKeys;

    public ExecutionTimeMonitor() {
        timeForIngestTemplates = new MetricSample(MBEAN_NAME_INGEST);
        try {
            // Any exception while building an ObjectName or registering is caught below and
            // dropped, so construction continues and the samples still collect values.
            ManagementFactory.getPlatformMBeanServer().registerMBean(timeForContentProcessingTemplates, new ObjectName(timeForContentProcessingTemplates.getName()));
            ManagementFactory.getPlatformMBeanServer().registerMBean(timeForDistributionTemplates, new ObjectName(timeForDistributionTemplates.getName()));
            ManagementFactory.getPlatformMBeanServer().registerMBean(timeForTitleListProcessingTemplates, new ObjectName(timeForTitleListProcessingTemplates.getName()));
            ManagementFactory.getPlatformMBeanServer().registerMBean(timeForIngestTemplates, new ObjectName(timeForIngestTemplates.getName()));
        } catch (Exception e) {}
        // Started here so that receive can queue work as soon as the monitor exists.
        scheduler = new Scheduler("ExecutionTimeMonitor-scheduler", 1, 1, true);
        scheduler.start();
    }

    @Override
    public void receive(WorkflowEvent event) {
        // Events that are not WorkflowProcessEvents fall through and are ignored.
        if (Boolean.valueOf(WorkflowProcessEvent.class.isInstance(event))) {
            final WorkflowProcessEvent e = WorkflowProcessEvent.class.cast(event);
            //ignore everything that is not stopping and ignore child tokens such as branch task.
            if (e.getType() != WorkflowProcessEventType.STOPPED || !e.getToken().isRoot()) {
                return;
            }

            // Queued rather than done inline so the event publisher is not held up. An exception
            // is logged with the event and its type, and the task returns null to fit the Void
            // scheduler.
            scheduler.schedule(() -> {
                try {
                    handleEvent(e);
                } catch (Exception ex) {
                    LOGGER.error("Failed to handle the event:" + event + ", type=" + e.getType(), ex);
                }
                return null;
            });
        }
    }

    private void handleEvent(WorkflowProcessEvent e) {
        /*
        (ingestionSelectorKeys==null) has low visibility issue(only during startup), but the worst case is only update
        to-be-read cache a little late before it is cached and the difference won't cause trouble.
         */
        if (ingestionSelectorKeys == null) {
            // Loaded once. A change to the property after this point is not picked up.
            ingestionSelectorKeys = getIngestionSelectorKeys();
        }

        WorkflowProcess process = e.getProcess();
        WorkflowTemplate template = process.getProcessDefinition();
        List<String> selectorKeys = getTemplateSelectorKeys(template);

        LOGGER.debug("Found template selector keys ->" + StringUtils.join(selectorKeys, ","));

        // The conversion truncates: a run of 2,999 ms records 2 seconds, and anything under one
        // second records 0.
        long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(process.getEnd()
                                                                      .getTime() - process.getStart()
                                                                                          .getTime());

        // Ingest takes precedence. With ingestion keys [a, b] and template keys [b, c], only the
        // ingest sample gets the value and the annotations are never read.
        if (!Collections.disjoint(ingestionSelectorKeys, selectorKeys)) {
            timeForIngestTemplates.add(durationSeconds);
        } else {
            Collection<String> category = template.getAnnotations("Category");
            // The three checks are independent, so a template marked both Distribution and
            // TitleListProcessing adds to both samples. ContentProcessing and
            // LocalContentProcessing share one sample and count only once.
            if (category.contains(ANNOTATION_DISTRIBUTION)) {
                timeForDistributionTemplates.add(durationSeconds);
            }
            if (category.contains(ANNOTATION_CONTENT_PROCESSING) || category.contains(ANNOTATION_LOCAL_PROCESSING)) {
                timeForContentProcessingTemplates.add(durationSeconds);
            }
            if (category.contains(ANNOTATION_TITLE_LIST_PROCESSING)) {
                timeForTitleListProcessingTemplates.add(durationSeconds);
            }
        }
    }

    private List<String> getTemplateSelectorKeys(WorkflowTemplate template) {
        // A template with no selector list yields an empty list, which is disjoint from any key
        // set, so that template never counts as ingest.
        return template.getSelectorKeys() == null ? Collections.emptyList() : template.getSelectorKeys()
                                                                                      .stream()
                                                                                      .map(Selector::getSelectionKey)
                                                                                      .collect(Collectors.toList());
    }

    @Override
    public String getColleagueName() {
        return "execution-timer";
    }

    @Override
    public ColleaguePriority getColleaguePriority() {
        return ColleaguePriority.LOW;
    }

    private Collection<String> getIngestionSelectorKeys() {
        String keys = ServiceLookup.findProcessManagerService()
                                   .getProperties()
                                   .getProperty("com.sysavio.workflow.process.runtime.selectorKeys");

        // Splits on commas without trimming, so "a, b" gives "a" and " b". A blank or missing
        // property gives an empty set.
        return StringUtils.isNotBlank(keys) ? Arrays.asList(keys.split(",")) : Collections.emptySet();
    }
}
