/*
 * Starts the message-sending heartbeat for one resource whose IP and port connection string has no
 * numeric port. It collects failure events in a queue and expects two of them, each with an error.
 * Receiving a second failure shows the monitor keeps running after the first.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import static org.junit.Assert.assertNotNull;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A device whose heartbeat connection string cannot be read is reported as failing.
 */
public class MessageSendingHBSTest {

    /**
     * A blocking queue lets the test wait for the events the monitor reports while it runs.
     */
    private final BlockingQueue<ResourceHeartBeatEvent> failures = new LinkedBlockingQueue<ResourceHeartBeatEvent>();
    private final MessageSendingHBS strategy = new MessageSendingHBS();

    @After
    public void stop() {
        strategy.stopHeartBeatMonitor();
    }

    @Test
    public void malformedConnectionStringFailsTheHeartbeat() throws Exception {
        ResourceType type = new ResourceType();
        // Declares the heartbeat string as an IP and port pair, which the non-numeric port text
        // then breaks.
        type.setHeartbeatConnectionType(ResourceConnectionType.IP_PORT);
        Resource resource = new Resource();
        resource.setName("tc1");
        resource.setResourceType(type);
        resource.setHeartbeatConnectionString("127.0.0.1:port");
        resource.setHeartbeatFrequency(1L);
        strategy.setResource(resource);
        strategy.addHeartBeatListener(new HeartBeatListener() {
            public void heartbeatSuccess(ResourceHeartBeatEvent event) {
            }

            public void heartbeatFailure(ResourceHeartBeatEvent event) {
                failures.add(event);
            }
        });
        strategy.startHeartBeatMonitor();
        for (int i = 0; i < 2; i++) {
            // Each wait is capped at ten seconds, so a monitor that stops reporting fails the test
            // instead of hanging it.
            ResourceHeartBeatEvent event = failures.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
            assertNotNull(event.getError());
        }
    }
}
