/*
 * Logs every metric of every registered observer at info level each time the inherited scheduled
 * task calls record. It uses the base class's default period of 10000, since only the two-argument
 * constructor is offered.
 */
package com.sysavio.workflow.monitor.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.monitor.core.IObserver;
import com.sysavio.workflow.monitor.core.Metric;
import com.sysavio.workflow.monitor.core.Recorder;

import org.apache.log4j.Logger;

/**
 * Implementation of {@link Recorder} which prints metrics to the {@code Logger}
 * 
 */
public class DevNull extends Recorder
{
    private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(DevNull.class));

    public DevNull(ISchedulerService<Void> scheduler, String name)
    {
        super(scheduler, name);
    }

    @Override
    public void record()
    {
        // Iterates the base class's copy-on-write set, so adding or removing observers during a
        // pass doesn't disturb this loop.
        for (IObserver observer : observers)
        {
            for( Metric metric : observer.getMetrics())
            {
                LOGGER.info(metric);
            }
        }
    }

}
