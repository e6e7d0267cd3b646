/*
 * Checks SimpleRateLimiterImpl against in-memory implementations of its two collaborators, which
 * the limiter finds in a context map keyed by interface class. The first test fills the monitor up
 * to the allowed active count and moves the CPU load around its default threshold, to pin down
 * where reachThreshold flips. The second checks that requireExecution admits a message from a
 * component without counting it in the monitor when no bypass setting exists. Thresholds come from
 * ThresholdSetting.build on an empty map, so both tests run on the defaults.
 */
package com.sysavio.workflow.process.ratelimiter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageBuilder;
import com.sysavio.workflow.message.producer.ComponentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SimpleRateLimiterImplTest {

    /**
     * List-backed monitor: the active count is the list size, and both set getters return that
     * same live list, so a work order added twice counts twice and remove drops only one entry.
     */
    private static class Monitor implements IActiveWorkOrderMonitor {
        private final List<String> active = new ArrayList<String>();

        public void addActiveWO(String createId) {
            active.add(createId);
        }

        public boolean isInMonitor(String createId) {
            return active.contains(createId);
        }

        public void removeActiveWO(String createId) {
            active.remove(createId);
        }

        public int getActiveWOCount() {
            return active.size();
        }

        public void start() {
        }

        public void stop() {
        }

        public List<String> getActiveWoCreateIdSet() {
            return active;
        }

        public List<String> getActiveWOSet() {
            return active;
        }

        public String getColleagueName() {
            return "monitor";
        }

        public ColleaguePriority getColleaguePriority() {
            return ColleaguePriority.NORMAL;
        }

        public void receive(WorkflowEvent event) {
        }
    }

    private static class Cpu implements IOperatingSystemInfo {
        /**
         * Set directly by the tests, which the enclosing class may do with a private field of its
         * nested class.
         */
        private int load;

        public int getSystemCpuLoad() {
            return load;
        }

        public void close() {
        }
    }

    @Test
    public void admitsWorkUntilTheConcurrencyOrTheCpuThresholdIsReached() {
        Monitor monitor = new Monitor();
        Cpu cpu = new Cpu();
        Map<Class<?>, Object> context = new HashMap<Class<?>, Object>();
        context.put(IActiveWorkOrderMonitor.class, monitor);
        context.put(IOperatingSystemInfo.class, cpu);
        SimpleRateLimiterImpl limiter = new SimpleRateLimiterImpl();
        limiter.setContext(context);
        limiter.setThresholds(ThresholdSetting.build(new HashMap<String, String>()));
        int allowed = limiter.getThresholdSetting().getAllowActiveWorkOrderCount();

        // Stops one short of the allowed count, so the next assertion sees allowed - 1 active work
        // orders and expects no limit; the add below brings the count to exactly allowed, which
        // already counts as reached.
        for (int i = 0; i < allowed - 1; i++) {
            monitor.addActiveWO("wo-" + i);
        }
        assertFalse(limiter.reachThreshold());
        monitor.addActiveWO("last");
        assertTrue(limiter.reachThreshold());

        // Drops back below the count limit so only the CPU load decides the next two checks: one
        // above the default CPU threshold trips the limit, while the threshold value itself does
        // not.
        monitor.removeActiveWO("last");
        cpu.load = ThresholdSetting.DEFAULT_CPU_LOAD_THRESHOLD + 1;
        assertTrue(limiter.reachThreshold());
        cpu.load = ThresholdSetting.DEFAULT_CPU_LOAD_THRESHOLD;
        assertFalse(limiter.reachThreshold());
    }

    @Test
    public void withoutBypassSettingTheDefaultComponentIsNotCounted() {
        Monitor monitor = new Monitor();
        Map<Class<?>, Object> context = new HashMap<Class<?>, Object>();
        context.put(IActiveWorkOrderMonitor.class, monitor);
        context.put(IOperatingSystemInfo.class, new Cpu());
        SimpleRateLimiterImpl limiter = new SimpleRateLimiterImpl();
        limiter.setContext(context);
        limiter.setThresholds(ThresholdSetting.build(new HashMap<String, String>()));
        WorkflowMessage message = new WorkflowMessageBuilder().createMessage().createCommand().createId("wo-1").build();
        message.setSourceComponent(ComponentType.RESOURCE_01VF14);

        // The monitor stays empty, so admitting this message does not register its create id as an
        // active work order.
        assertTrue(limiter.requireExecution(message));
        assertEquals(0, monitor.getActiveWOCount());
    }
}
