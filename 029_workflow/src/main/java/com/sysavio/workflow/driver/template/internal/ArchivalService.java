/*
 * Runs version-based archival of workflow templates, either for one template on request or on a
 * schedule whose first run time and interval come from the "archive" resource bundle in this
 * package. The constructor computes the delay and period once. start launches the shared process
 * deleter and then schedules the strategy, and stop halts only the deleter. Every archival run,
 * scheduled or direct, hands the same deleter to a new strategy instance.
 */
package com.sysavio.workflow.driver.template.internal;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.driver.template.IArchivalService;
import com.sysavio.workflow.driver.template.IESDeleteService;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class ArchivalService implements IArchivalService {
    private ISchedulerService<Void> scheduler;
    private IESDeleteService processDeleter;

    private static final String SERVICE_NAME = "template-version";

    private static final long ONE_MINUTE_MILLIS = 60 * 1000;
    private static final long ONE_HOUR_MILLIS = ONE_MINUTE_MILLIS * 60;
    private static final long ONE_DAY_MILLIS = ONE_HOUR_MILLIS * 24;

    private long period;
    private long delay;
    private static final Logger LOGGER = Logger.getLogger(ArchivalService.class);
    public ArchivalService(final ISchedulerService<Void> scheduler) {
        this.scheduler = scheduler;
        // A missing time-of-day key throws out of the constructor, because only the period lookup
        // is guarded.
        ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".archive");
        DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        String timeofday = bundle.getString("version.service.timeofday");
        processDeleter = new ESProcessDeleteService();

        try {
            // delay until the configured time of day, wrapping to the next day if already past
            long time = formatter.parse(timeofday).getTime();
            // Formatting now through the same HH:mm:ss pattern and parsing it back drops the date,
            // so both values are offsets on the same base day and differ by less than a day; for
            // 02:00:00 configured at 23:30:00 the delay is -21.5 hours plus 24, i.e. 2.5 hours.
            long now = formatter.parse(formatter.format(new Date())).getTime();
            delay = time - now;
            if (delay < 0)
                delay += ONE_DAY_MILLIS;

            LOGGER.debug(time / ONE_MINUTE_MILLIS + ", " + now / ONE_MINUTE_MILLIS);
        }
        catch (ParseException ex) {
           // An unparsable time of day makes the first run start without delay.
           delay = 0;
        }

        try {
            // The period is configured in minutes; a missing key or a non-numeric value falls back
            // to one day.
            period = Long.parseLong(bundle.getString("version.service.period")) * ONE_MINUTE_MILLIS;
        }
        catch (Exception ex) {
            period = ONE_DAY_MILLIS;
            LOGGER.warn("errors in parsing archive period setting:", ex);
        }
        LOGGER.debug("Starting at " + timeofday + ", period = " + period / ONE_HOUR_MILLIS + " hours");
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    @Override
    public void start() {
        //start delete service
        processDeleter.start();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                new VersionBasedArchivalStrategy(processDeleter).archive();
            }
        }, delay, period);
    }

    @Override
    public void stop() {
        processDeleter.stop();
    }

    @Override
    public void run(WorkflowTemplate template) {
        new VersionBasedArchivalStrategy(processDeleter).archive(template);
    }
}
