/*
 * Parses SOAP envelopes that each hold one workflow message, checking that the command node found
 * in it can be read and edited in place and that a message without a command is described by its
 * header attributes.
 */
package com.sysavio.workflow.message.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.axis.Message;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * A create command that reaches the SOAP facade gets a CreateID, which then
 * travels on with the message.
 */
public class MessageCommandUtilsTest {

    /**
     * Puts the given command markup after an empty message body; an empty string yields a message
     * with no Command element at all.
     */
    private static Message soap(String command) {
        return new Message("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<WFSMessage UID=\"010150\" Type=\"control\" RequestKey=\"3\"><MessageBody><ParameterList/></MessageBody>"
                + command + "</WFSMessage></soapenv:Body></soapenv:Envelope>");
    }

    @Test
    public void createCommandGetsOneCreateId() throws Exception {
        Message msg = soap("<Command Name=\"create\"><CommandParameter Name=\"_template\" Value=\"Ingest\"/></Command>");

        Node cmd = MessageCommandUtils.getCmdNode(msg);
        // The second call leaves the first id in place, and since the node belongs to the message,
        // only the kept id shows in the serialized SOAP part.
        MessageCommandUtils.addCreateId(cmd, "id-1");
        MessageCommandUtils.addCreateId(cmd, "id-2");

        assertEquals("create", MessageCommandUtils.getCommandType(cmd));
        assertEquals("id-1", MessageCommandUtils.getCreatedId(cmd));
        assertEquals("Ingest", MessageCommandUtils.getTemplateName(cmd));
        String sent = msg.getSOAPPartAsString();
        assertTrue(sent, sent.contains("id-1"));
        assertTrue(sent, !sent.contains("id-2"));
    }

    @Test
    public void messageWithoutCommandIsDescribedByItsHeader() {
        Message msg = soap("");

        assertNull(MessageCommandUtils.getCmdNode(msg));
        assertEquals("UID=010150,Type=control,RequestKey=3", MessageCommandUtils.getMessageHeader(msg));
    }
}
