/*
 * Drives DefaultApiProcessor.process with a parameter map and a JSON body, while a recording
 * producer captures whatever would be published. setUp registers the recorder in the default
 * service registry under the name messageProducer before each test, and tearDown unregisters it.
 * The assertions then read the recorded message.
 */
package com.sysavio.workflow.adaptor.rest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A REST extension call starts a work order: the processor publishes a create message for the
 * configured template (or selector key) and priority with the body's variables, and answers its
 * create id; a body that is no JSON object and a misconfigured priority are refused unpublished.
 */
public class DefaultApiProcessorTest {

    /**
     * JUnit builds a new test instance for each test method, so sent starts null in every test;
     * the refusal test depends on that.
     */
    private final Producer producer = new Producer();

    @Before
    public void setUp() {
        ServiceRegistry.getDefault().register("messageProducer", producer);
    }

    @After
    public void tearDown() {
        ServiceRegistry.getDefault().unregister(producer);
    }

    @Test
    public void callPublishesACreateMessage() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("template", "Asset Arrival");

        // Only template is set, so the expected priority P20 checked below comes from the
        // processor itself, not from the parameters.
        Map<String, Object> result = new DefaultApiProcessor().process(parameters, "{\"assetId\":\"A1\"}");

        WorkflowMessage sent = producer.sent;
        // Producer.publish returns the message's own create id, so this ties the answered createId
        // to the published message.
        assertEquals(sent.getCreateId(), result.get("createId"));
        assertEquals("010150", sent.getMessageUID().getUID());
        assertEquals("create", sent.getCommand().getName());
        assertEquals("Asset Arrival", sent.getCommand().getParameterValue("_template"));
        assertEquals("P20", sent.getCommand().getParameterValue("priority"));
        assertEquals("A1", sent.getParameterValue("assetId"));
    }

    @Test(expected = BadRequestException.class)
    public void bodyThatIsNoJsonObjectIsRefused() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("selectorKey", "020100");
        try {
            // "[1, 2" is a truncated array, so it cannot be read as a JSON object. The finally
            // block checks that nothing was published even while the exception propagates to the
            // expected-exception check.
            new DefaultApiProcessor().process(parameters, "[1, 2");
        } finally {
            assertNull(producer.sent);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void priorityOutOfRangeIsRefused() {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("template", "Asset Arrival");
        // P21 is given where the default is P20; the test expects IllegalArgumentException for it.
        parameters.put("priority", "P21");
        new DefaultApiProcessor().process(parameters, "{}");
    }

    /**
     * Implements both interfaces so the registry can hold it as a service and the processor can
     * publish through it. publish keeps only the last message it receives.
     */
    private static class Producer implements IMessageProducer, Service {
        private WorkflowMessage sent;

        public String publish(ComponentType sourceComp, WorkflowMessage message) {
            sent = message;
            return message.getCreateId();
        }

        public String getServiceName() {
            return "messageProducer";
        }

        public void start() {
        }

        public void stop() {
        }
    }
}
