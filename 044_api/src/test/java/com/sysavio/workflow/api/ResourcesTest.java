/*
 * Starts an in-process HTTP server on a free local port and points the API client at it, so each
 * test checks both what the client sends and how it maps the reply. The handler records the
 * request URI and the X-API-Version header into fields that the test reads after execute returns.
 * The canned JSON uses the names resourceTypeName, operationalState, maxConcurrentUsage and
 * isVisible, and the assertions show the client mapping them onto resourceType, state, concurrency
 * and visible. tearDown stops the server with zero delay after each test.
 */
package com.sysavio.workflow.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sysavio.workflow.api.model.resource.Resource;
import com.sysavio.workflow.api.model.resource.ResourceListResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Queries the resources of a workflow server by name.
 */
public class ResourcesTest {

    private HttpServer server;
    private String query;
    private String apiVersion;

    @Before
    public void setUp() throws IOException {
        // Port 0 makes the system pick a free port, which the tests read back through getAddress;
        // backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/workflow/resources", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // Captured here so the test can check the query the client built and the API
                // version header it sent.
                query = exchange.getRequestURI().toString();
                apiVersion = exchange.getRequestHeaders().getFirst("X-API-Version");
                // The id is the JSON number 7 but is asserted as the string "7", so the client
                // converts numeric ids to strings as well as renaming fields.
                byte[] body = ("{\"total\":1,\"count\":1,\"resources\":[{\"id\":7,\"name\":\"Envivio 1\","
                    + "\"resourceTypeName\":\"Envivio Adapter\",\"operationalState\":\"ONLINE\",\"maxConcurrentUsage\":2,"
                    + "\"resourceGroups\":[{\"id\":3,\"name\":\"Encoders\",\"isVisible\":true}]}]}").getBytes("UTF-8");
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                // The exact byte length is sent so that the client reads a fixed-length body.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void queriesResourcesByName() throws IOException {
        // The base URL ends in /workflow/, and the client appends resources to it, which reaches
        // the context registered in setUp.
        Resources client = new API("http://localhost:" + server.getAddress().getPort() + "/workflow/").resources();
        client.query().name("Envivio 1");
        ResourceListResponse response = client.execute();

        // This only checks that the name appears somewhere in the URI, so the query parameter name
        // and its encoding are left open.
        assertTrue(query, query.contains("Envivio"));
        assertEquals("1", apiVersion);
        assertEquals(1, response.getTotal().intValue());
        Resource resource = response.getItems().get(0);
        assertEquals("7", resource.getId());
        assertEquals("Envivio Adapter", resource.getResourceType());
        assertEquals("ONLINE", resource.getState());
        assertEquals(Integer.valueOf(2), resource.getConcurrency());
        assertEquals("Encoders", resource.getGroups().get(0).getName());
        assertTrue(resource.getGroups().get(0).getVisible());
    }

    @Test
    public void anErrorWithoutABodyCarriesItsStatus() throws IOException {
        // Added to the same running server; the base URL /failing/ makes the client request
        // /failing/resources.
        server.createContext("/failing/resources", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // A length of -1 sends no response body, so the client must build its error from
                // the status code alone.
                exchange.sendResponseHeaders(503, -1);
                exchange.close();
            }
        });
        try {
            new API("http://localhost:" + server.getAddress().getPort() + "/failing/").resources().execute();
            fail();
        } catch (APIException e) {
            assertEquals(503, e.getStatusCode());
        }
    }
}
