/*
 * Round-trips workflow messages through marshal, text, parse and unmarshal. The tests check that
 * every set field comes back, that a repeated parameter key keeps only its later value, and that
 * an unknown message type is rejected with MarshalException.
 */
package com.sysavio.workflow.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.comm.HTTPDevice;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Writes a workflow message as WPCL XML text and reads it back.
 */
public class WPCLMarshallingTest {

    /**
     * Goes through the full text form rather than reusing the DOM, so escaping and parsing run as
     * they do for a message sent over a queue.
     */
    private WorkflowMessage roundTrip(WorkflowMessage message) throws Exception {
        Document document = Marshaller.newMarshaller().marshal(message);
        String xml = XMLDocumentUtility.convertToString(document);
        return Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(xml));
    }

    @Test
    public void messageSurvivesWritingAndParsing() throws Exception {
        // The numeric key 42 is read back as the text "42".
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl("010150"), new MessageKeyImpl(42L),
                WorkflowMessage.MessageType.control);
        WPCLCommand command = new WPCLCommand("create");
        // _template and priority are command parameters, and priority is read back through
        // getPriority.
        command.addParameter("_template", "Transcode");
        command.addParameter("priority", "P5");
        message.setCommand(command);
        // Markup in a value must survive escaping and come back as literal text.
        message.putValue("title", "<b>Movie</b>");
        // A list value must come back as an equal list in the same order.
        message.putValue("files", Arrays.asList("a.ts", "b.ts"));
        message.setSource(new HTTPDevice("http://localhost:8080/source", "UI"));
        message.setResponseDestination(new TCPDevice("127.0.0.1", 9000));

        WorkflowMessage read = roundTrip(message);

        assertEquals("010150", read.getMessageUID().getUID());
        assertEquals("42", read.getKey().toString());
        assertEquals(WorkflowMessage.MessageType.control, read.getType());
        assertEquals("create", read.getCommandName());
        assertEquals("Transcode", read.getCommand().getParameterValue("_template"));
        assertEquals("P5", read.getPriority());
        assertEquals("<b>Movie</b>", read.getParameterValue("title"));
        assertEquals(Arrays.asList("a.ts", "b.ts"), read.getParameterValue("files"));
        // The expected source is built from the URL alone, so the read device must equal it
        // without the "UI" argument given when writing.
        assertEquals(new HTTPDevice("http://localhost:8080/source"), read.getSource());
        assertEquals(new TCPDevice("127.0.0.1", 9000), read.getResponseDestination());
    }

    @Test
    public void laterValueReplacesEarlierOneAndErrorIsReadBack() throws Exception {
        WorkflowMessage message = new WorkflowMessage(new MessageUIDImpl("070107"), WorkflowMessage.MessageType.nack);
        message.putValue("path", "/old");
        // Putting the same key twice must leave one parameter holding the later value.
        message.putValue("path", "/new");
        message.setErrorMessage("disk full");

        WorkflowMessage read = roundTrip(message);

        assertEquals("/new", read.getParameterValue("path"));
        // Exactly two names remain: path first, then the error parameter that setErrorMessage
        // added.
        assertEquals(Arrays.asList("path", WorkflowMessage.ERROR_PARAMETER_KEY),
                new java.util.ArrayList<String>(read.getPayload().getParameterNames()));
        assertTrue(read.isErrorMessage());
        assertEquals("disk full", read.getErrorMessage());
        // No command was set, so none is read back.
        assertNull(read.getCommand());
    }

    @Test(expected = MarshalException.class)
    public void unknownMessageTypeIsRejected() throws Exception {
        // bogus is not a MessageType constant, so unmarshalling fails.
        Unmarshaller.unmarshal(XMLDocumentUtility.loadXml(
                "<WFSMessage UID=\"010150\" Type=\"bogus\" RequestKey=\"\"><MessageBody><ParameterList/></MessageBody></WFSMessage>"));
    }
}
