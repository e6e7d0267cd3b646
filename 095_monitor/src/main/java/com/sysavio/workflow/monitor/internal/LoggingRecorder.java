package com.sysavio.workflow.monitor.internal;

import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.core.Recorder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * <p>Writes metrics to log file</p>
 * <p>Each metric is logged with the following format: </p>
 * <p>{@value FORMAT}</p>
 *
 */
public class LoggingRecorder extends Recorder {

    /**
     * The output is "application-metrics.workflow.<domain>.<type>.<name> <value> <time>", a
     * dot-separated path. That is why dots in the domain are replaced with "&#46;", e.g. "a.b"
     * becomes "a&#46;b". Time is a long, printed with %d.
     */
    private static final String FORMAT = "%s.%s.%s.%s.%s %s %d";
    private static final String METRIC_INSTANCE = "workflow";
    private static final String METRIC_TYPE = "application-metrics";

    private static final String METRIC_TYPE_QUEUE = "Queue";

    /**
     * For Queue metrics, only domains starting with "Resource Group " are logged. The rest of the
     * domain becomes the path segment, with type "queue" and name "count". Other Queue domains are
     * not logged at all.
     */
    private static final Pattern RESOURCE_GROUP_DOMAIN_PATTERN = Pattern.compile("^Resource Group (.*)$");

    private final static Logger LOGGER = Logger.getLogger(LoggingRecorder.class);

    /**
     * The int period is widened to long for Recorder.
     */
    public LoggingRecorder(ISchedulerService<Void> pool, String name, int period) {
        super(pool, name, period);
    }

    @Override
    public void record() {
        for (IObserver o : this.observers) {
            for (Metric m : o.getMetrics()) {
                log(m);
            }
        }        
    }

    private void log(Metric m) {
        String s = null;
        // A switch on a null type throws NullPointerException.
        switch (m.getType()) {
            case METRIC_TYPE_QUEUE:
                Matcher m1 = RESOURCE_GROUP_DOMAIN_PATTERN.matcher(m.getDomain());
                if (m1.find()) {
                    s = String.format(FORMAT, METRIC_TYPE, METRIC_INSTANCE, m1.group(1).replaceAll("\\.", "&#46;"),
                            m.getType().toLowerCase(), "count", m.getValue(), m.getTime());
                }
                break;
            default:
                s = String.format(FORMAT, METRIC_TYPE, METRIC_INSTANCE, m.getDomain().replaceAll("\\.", "&#46;"),
                        m.getType(), m.getName(), m.getValue(), m.getTime());
        }
        if (s != null) {
            LOGGER.info(s);
        }
    }

}
