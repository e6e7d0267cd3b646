/*
 * Checks that a simulator, built through its no-argument constructor, accepts requests whose UID
 * matches a message stored under either of two folder keys. The test puts messages straight into
 * the map returned by the configuration's getMessages and then calls canDeliver, so the result
 * depends on the simulator reading those entries. tearDown removes both keys afterwards so later
 * tests see the map without them.
 */
package com.sysavio.workflow.adaptor.simulator;

import static org.junit.Assert.assertTrue;

import com.sysavio.workflow.adaptor.AdaptorRequestImpl;
import com.sysavio.workflow.message.MessageImpl;
import com.sysavio.workflow.message.MessageKeyImpl;
import com.sysavio.workflow.message.MessageUIDImpl;
import com.sysavio.workflow.message.StringPayload;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.lang.reflect.Constructor;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * The simulator delivers a request whose UID matches any of the messages configured for its
 * resource-type folders.
 */
public class SimulatorTest {

    /**
     * Kept as a field so tearDown can remove the keys this test adds.
     */
    private final Map<String, WorkflowMessage> messages = SimulatorConfiguration.newInstance().getMessages();

    @After
    public void tearDown() {
        messages.remove("encoder");
        messages.remove("storage");
    }

    @Test
    public void deliversAMessageOfAnyConfiguredFolder() throws Exception {
        messages.put("encoder", new WorkflowMessage(new MessageUIDImpl("010706"), new MessageKeyImpl(1L)));
        messages.put("storage", new WorkflowMessage(new MessageUIDImpl("010707"), new MessageKeyImpl(2L)));
        // getDeclaredConstructor with setAccessible lets the test call the constructor even if it
        // is not public.
        Constructor<Simulator> constructor = Simulator.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Simulator simulator = constructor.newInstance();

        for (String uid : new String[] {"010706", "010707"}) {
            // Key 7 differs from both stored keys, 1 and 2, so a match can only come from the UID.
            // Each request is marshalled to an XML string and wrapped in a string payload, the
            // form canDeliver receives.
            WorkflowMessage request = new WorkflowMessage(new MessageUIDImpl(uid), new MessageKeyImpl(7L));
            assertTrue(uid, simulator.canDeliver(new AdaptorRequestImpl(new MessageImpl(new StringPayload(
                    XMLDocumentUtility.convertToString(Marshaller.newMarshaller().marshal(request)))))));
        }
    }
}
