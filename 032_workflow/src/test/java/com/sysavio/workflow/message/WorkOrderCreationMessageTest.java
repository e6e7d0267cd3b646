/*
 * Round-trips a work-order creation message through the converter's text form and back. It checks
 * that command, ids, priority, template and variables survive, and records how odd values come
 * back.
 */
package com.sysavio.workflow.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sysavio.workflow.message.producer.MessageConvertor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A work-order creation message, as the REST and UI callers build it, is
 * published as WPCL text and read back by the work-order consumer.
 */
public class WorkOrderCreationMessageTest {

    @Test
    public void creationMessageSurvivesPublishingFormat() throws Exception {
        Map<String, Object> variables = new LinkedHashMap<String, Object>();
        // An Integer variable is read back as the text "1234".
        variables.put("assetId", 1234);
        // A null variable is read back as an empty string.
        variables.put("note", null);
        // A blank subTokens value is expected to leave the sub-process tokens parameter unset
        // after the round trip.
        WorkflowMessage message = new WorkflowMessageBuilder().createMessage().createCommand()
                .createId("c-1").templateName("Ingest").priority("P3").subTokens(" ").variables(variables).build();

        MessageConvertor convertor = new MessageConvertor();
        // Converts to text and reads it straight back, the same path a published message takes to
        // the consumer.
        WorkflowMessage consumed = convertor.asWorkflowMessage(convertor.asString(message));

        assertEquals(WorkflowMessageBuilder.WORKFLOW_ACTIONS_UID, consumed.getMessageUID().getUID());
        assertEquals(WorkflowMessageBuilder.CREATE_COMMAND, consumed.getCommandName());
        assertEquals("c-1", consumed.getCreateId());
        assertEquals("Ingest", consumed.getCommand().getParameterValue("_template"));
        assertEquals("P3", consumed.getPriority());
        assertNull(consumed.getCommand().getParameterValue(WorkflowMessageBuilder.SUB_PROCESS_TOKENS));
        assertEquals("1234", consumed.getParameterValue("assetId"));
        assertEquals("", consumed.getParameterValue("note"));
        assertEquals("WFS", consumed.getSource().getName());
        assertEquals(message.getResponseDestination(), consumed.getResponseDestination());
    }
}
