/*
 * Checks that the mapper adds the queue band of a message's source component to the rank of the
 * priority named in its create command, that legacy, missing and unknown names fall back to fixed
 * process priorities, and that only components of the highest band count as highest priority.
 */
package com.sysavio.workflow.message.producer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ericsson.cms.neptune.rabbitmq.workflow.IRabbitMQDeclarer;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;

import org.junit.Test;

/**
 * The RabbitMQ priority of a work-order creation message is the band of its
 * source component plus the rank of its process priority.
 */
public class MessageQueuePriorityMapperTest {

    private final MessageQueuePriorityMapper mapper = new MessageQueuePriorityMapper();

    /**
     * Builds a create command under a fixed UID; a null priority leaves the parameter out, which
     * the mapper treats like an unknown name.
     */
    private WorkflowMessage createMessage(String priority) {
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl("010150"));
        WPCLCommand command = new WPCLCommand("create");
        if (priority != null) {
            command.addParameter("priority", priority);
        }
        message.setCommand(command);
        return message;
    }

    @Test
    public void componentBandAndProcessPriorityAreAdded() {
        // P1 ranks 19 within a band, so a component in the 40 band gets 59, while P20 ranks 0, so
        // a component in the 0 band gets 0; a highest-band component with P1 reaches the broker's
        // maximum.
        assertEquals(40 + 19, mapper.calcuRabbitMQPriority(ComponentType.WORKFLOW_UI, createMessage("P1")));
        assertEquals(0, mapper.calcuRabbitMQPriority(ComponentType.ADI, createMessage("P20")));
        assertEquals(IRabbitMQDeclarer.RABBITMQ_MAX_PRIORITY,
                mapper.calcuRabbitMQPriority(ComponentType.RESOURCE_01VF14, createMessage("P1")));
    }

    @Test
    public void legacyBlankAndUnknownPrioritiesAreMapped() {
        // "highest" maps to P1 and "LOW" to P15 whatever their case, giving 20 + 19 and 20 + 5; no
        // priority and an unknown name both give P10, rank 10.
        assertEquals(20 + 19, mapper.calcuRabbitMQPriority(ComponentType.WORKFLOW_API_RETRY, createMessage("highest")));
        assertEquals(20 + 5, mapper.calcuRabbitMQPriority(ComponentType.WORKFLOW_API_RETRY, createMessage("LOW")));
        assertEquals(20 + 10, mapper.calcuRabbitMQPriority(ComponentType.WORKFLOW_API_RETRY, createMessage(null)));
        assertEquals(20 + 10, mapper.calcuRabbitMQPriority(ComponentType.WORKFLOW_API_RETRY, createMessage("urgent")));
    }

    @Test
    public void onlyHighestBandComponentsAreHighestPriority() {
        WorkflowMessage message = createMessage("P5");
        message.setSourceComponent(ComponentType.PREPACK);
        assertTrue(mapper.isHighestPriority(message));
        message.setSourceComponent(ComponentType.WATCHFOLDER);
        assertFalse(mapper.isHighestPriority(message));
    }
}
