/*
 * Checks that MessageSendingIS reports a failed initialization, carrying an error, for an IP_PORT
 * resource whose port is not a number. The strategy's isInitializationComplete is overridden to
 * return true, so any failure comes from the connection string rather than from a response. The
 * test sets the resource and its configuration, registers a listener that queues failure events,
 * then starts initialization, and the @After method stops it.
 */
package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import static org.junit.Assert.assertNotNull;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * A device whose connection string cannot be read is reported as failing to initialize.
 */
public class MessageSendingISTest {

    /**
     * Filled by the listener and drained by the test, which waits on it with a timed poll.
     */
    private final BlockingQueue<ResourceInitializationEvent> failures = new LinkedBlockingQueue<ResourceInitializationEvent>();
    private final MessageSendingIS strategy = new MessageSendingIS() {
        protected boolean isInitializationComplete(WorkflowMessage response) {
            return true;
        }
    };

    @After
    public void stop() {
        // Ends the initialization that the test started, so it does not carry on into later tests.
        strategy.stopInitializingResource();
    }

    @Test
    public void malformedConnectionStringFailsTheInitialization() throws Exception {
        ResourceType type = new ResourceType();
        type.setConnectionType(ResourceConnectionType.IP_PORT);
        Resource resource = new Resource();
        resource.setName("tc1");
        resource.setResourceType(type);
        resource.setConnectionString("127.0.0.1:port");
        strategy.setResource(resource);
        // A short retry delay lets the repeated failure arrive well within the poll timeout.
        strategy.setConfiguration(Collections.singletonMap(MessageSendingIS.RETRY_DELAY_KEY, "1"));
        strategy.addInitializationListener(new InitializationListener() {
            public void initializationSuccess(ResourceInitializationEvent event) {
            }

            public void initializationFailure(ResourceInitializationEvent event) {
                failures.add(event);
            }
        });
        strategy.initializeResource();
        // Two failure events are awaited, so failures must keep being reported after the first;
        // poll returns null after 10 seconds, which assertNotNull fails.
        for (int i = 0; i < 2; i++) {
            ResourceInitializationEvent event = failures.poll(10, TimeUnit.SECONDS);
            assertNotNull(event);
            assertNotNull(event.getError());
        }
    }
}
