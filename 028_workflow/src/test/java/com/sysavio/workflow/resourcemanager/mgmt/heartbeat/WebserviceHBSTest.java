/*
 * Runs a small local HTTP server as the device and points the web service heartbeat at its status
 * URL. The test watches the results the listener puts in a queue. It first waits for one success,
 * then stops the server and waits until a failure appears.
 */
package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * The web service heartbeat of a device reports success while the device answers its heartbeat
 * URL, and failure once it no longer does.
 */
public class WebserviceHBSTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();
    private final WebserviceHBS strategy = new WebserviceHBS();
    private HttpServer device;

    @After
    public void stop() {
        strategy.stopHeartBeatMonitor();
        if (device != null) {
            device.stop(0);
        }
    }

    @Test
    public void deviceIsUpThenDown() throws Exception {
        // Port 0 lets the system pick a free port, which is read back when the URL is built.
        // Backlog 0 uses the system default.
        device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        device.createContext("/status", exchange -> {
            byte[] body = "OK".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        device.start();

        Resource resource = new Resource();
        resource.setName("tc1");
        resource.setHeartbeatConnectionString("http://127.0.0.1:" + device.getAddress().getPort() + "/status");
        resource.setHeartbeatFrequency(1L);
        strategy.setResource(resource);
        strategy.addHeartBeatListener(new HeartBeatListener() {
            public void heartbeatSuccess(ResourceHeartBeatEvent event) {
                results.add("up");
            }

            public void heartbeatFailure(ResourceHeartBeatEvent event) {
                // If this assertion throws, down is never queued, so the later poll times out and
                // the test fails there.
                assertNotNull(event.getError());
                results.add("down");
            }
        });
        strategy.startHeartBeatMonitor();
        assertTrue("up".equals(results.poll(10, TimeUnit.SECONDS)));

        device.stop(0);
        // Cleared so the after-method does not stop the server a second time.
        device = null;
        String result;
        // Skips any successes queued before the server went down. Ten seconds with no result ends
        // the loop with a failed assertion.
        do {
            result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull(result);
        } while ("up".equals(result));
        assertTrue("down".equals(result));
    }
}
