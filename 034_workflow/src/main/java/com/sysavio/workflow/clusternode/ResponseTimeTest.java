/*
 * Adds two timing samples under one name through the timing-monitor scheduler service, waiting up
 * to ten seconds for each. It then schedules a read of that name's averaged value and compares it
 * with AVG_DELAY.
 */
package com.sysavio.workflow.clusternode;

import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.thread.ISchedulerService;

import java.util.concurrent.TimeUnit;

import org.testng.Assert;
import org.testng.annotations.BeforeTest;
import org.testng.annotations.Test;

@Test(groups = "normal")
public class ResponseTimeTest extends Assert {
    private static final String SERVICE_NAME = "timing-monitor";
    private static final Long DELAY_1 = 100L;
    private static final Long DELAY_2 = 500L;
    /**
     * This is not the arithmetic mean of 100 and 500, which is 300; it must match the average the
     * monitor derives from those two samples in that order.
     */
    private static final Long AVG_DELAY = 220L;
    private static final String NAME = "fd89da3a15c504b7455fab5e19ee0ef0";

    @BeforeTest
    void setup() throws Exception {
        addSample(DELAY_1);
        addSample(DELAY_2);
    }

    @Test
    void testResponseTime() throws Exception {
        Assert.assertEquals(getAverage().longValue(), AVG_DELAY.longValue(), "Unexpected response time");
    }

    void addSample(long delay) throws Exception {
        scheduler().schedule(new ResponseTimeCallable(NAME, delay)).get(10L, TimeUnit.SECONDS);
    }

    Long getAverage() throws Exception {
        return scheduler2().schedule(new GetAverageResponseTimeCallable()).get(10L, TimeUnit.SECONDS);
    }

    ISchedulerService<Long> scheduler2() {
        // This looks up the same service as scheduler(), cast to a different type parameter so
        // that schedule returns a Future of Long.
        return (ISchedulerService<Long>) ServiceRegistry.getDefault().lookup(SERVICE_NAME);
    }

    ISchedulerService<Void> scheduler() {
        return (ISchedulerService<Void>) ServiceRegistry.getDefault().lookup(SERVICE_NAME);
    }
}
