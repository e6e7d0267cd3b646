/*
 * Starts a local agent on a free port, publishes its address through the consul.http.addr system
 * property, and registers a service named workflow on port 9443. The test then checks that a
 * builder given no URL derives the resources URL from that registration. tearDown clears the
 * property before stopping the agent, so later tests do not read an address that no longer
 * answers.
 */
package com.sysavio.workflow.api;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.consul.ConsulAgent;

/**
 * Locates the workflow server through the Consul agent (the setting consul.http.addr points at the stand-in).
 */
public class ServiceDiscoveryTest {

    private ConsulAgent agent;

    @Before
    public void setUp() throws IOException {
        agent = new ConsulAgent(0);
        agent.start();
        System.setProperty("consul.http.addr", agent.getAddress());
    }

    @After
    public void tearDown() {
        System.clearProperty("consul.http.addr");
        agent.stop();
    }

    @Test
    public void locatesTheWorkflowServerThroughConsul() throws IOException {
        register("{\"ID\":\"workflow-1\",\"Name\":\"workflow\",\"Port\":9443}");

        // No base URL is given, so the address can only come from the registered service.
        API api = API.Builder.newBuilder().build();

        // The expected URL uses https, the host app and the registered port 9443, with the
        // workflow/resources path appended.
        assertEquals("https://app:9443/workflow/resources", api.resources().url().toString());
    }

    private void register(String service) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(agent.getAddress() + "/v1/agent/service/register").openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(service.getBytes(StandardCharsets.UTF_8));
        }
        // Asserting 200 here makes a failed registration fail the test at its cause rather than
        // later in the lookup.
        assertEquals(200, connection.getResponseCode());
    }
}
