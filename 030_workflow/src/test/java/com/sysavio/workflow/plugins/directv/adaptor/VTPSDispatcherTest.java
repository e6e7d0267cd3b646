/*
 * Runs the VTPS dispatcher against a local stub server over TCP. It checks that a PING is answered
 * and that any other command raises a DispatcherException.
 */
package com.sysavio.workflow.plugins.directv.adaptor;

import static org.junit.Assert.assertEquals;

import com.sysavio.workflow.adaptor.conf.DispatcherConfigurationImpl;
import com.sysavio.workflow.adaptor.dispatcher.DispatcherException;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.TCPMessage;
import com.sysavio.workflow.message.TCPPayload;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.devices.VtpsServer;

/**
 * The VTPS link answers the dispatcher's PING with PONG over TCP; anything but a PING is refused
 * unsent.
 */
public class VTPSDispatcherTest {

    private VtpsServer vtps;
    private VTPSDispatcher dispatcher;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getPort reads it back for the device.
        vtps = new VtpsServer(0);
        // The stub runs on its own thread so that the dispatcher's blocking send can reach it.
        new Thread(vtps).start();
        DispatcherConfigurationImpl conf = new DispatcherConfigurationImpl("020501", getClass().getClassLoader());
        conf.addParameter("ResponseTimeout", "10");
        dispatcher = new VTPSDispatcher(conf, new TCPDevice("127.0.0.1", vtps.getPort(), "vtps"));
    }

    @After
    public void tearDown() throws Exception {
        // Each test gets a fresh server, and this close releases its port.
        vtps.close();
    }

    @Test
    public void pingIsAnsweredWithPong() throws Exception {
        IMessage reply = dispatcher.send(new TCPMessage(new TCPPayload("PING")));
        assertEquals("PONG", reply.getPayload().getContent());
    }

    @Test(expected = DispatcherException.class)
    public void otherCommandsAreRefused() throws Exception {
        // No reply is read; the exception comes from the dispatcher.
        dispatcher.send(new TCPMessage(new TCPPayload("STATUS 50")));
    }
}
