/*
 * Runs the SOAP clients against a local Axis server set up from the web application's deployment
 * descriptor. Before each test a SimpleAxisServer starts on a free port, and after each test it
 * stops. The test reaches each service through its locator at the base URL plus the service name.
 * It starts a re-encode, polls until the job reports completion or 30 seconds pass, checks the
 * job's ID and error message, then asks the properties service to validate a file name.
 */
package com.zenvito.ReEncodeClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zenvito.XportWebServicesClient.MPEGProperties;
import com.zenvito.XportWebServicesClient.MPEGPropertiesServiceLocator;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The Xport SOAP clients against the web application's Axis deployment of the bindings.
 */
public class ReEncodeServiceTest {

    private SimpleAxisServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // The base directory comes from the basedir system property, falling back to the current
        // directory, so the descriptor path resolves when the test runs from the module root.
        File wsdd = new File(System.getProperty("basedir", "."), "src/main/webapp/WEB-INF/server-config.wsdd");
        server = new SimpleAxisServer();
        server.setMyConfig(new FileProvider(wsdd.getPath()));
        // Port 0 makes the system pick a free port. The bound socket itself is handed to the
        // server, and its actual port is read back to build base.
        ServerSocket socket = new ServerSocket(0);
        server.setServerSocket(socket);
        // start(true) runs the server on a daemon thread, so it cannot keep the test JVM alive.
        server.start(true);
        base = "http://127.0.0.1:" + socket.getLocalPort() + "/axis/services/";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void reEncodesAndReadsPropertiesThroughSoap() throws Exception {
        ReEncode reEncode = new ReEncodeServiceLocator().getReEncode(new URL(base + "ReEncode"));
        // The source is the project's pom.xml, an existing file. The test only requires that the
        // job completes and reports a non-null error message, not that the re-encode succeeds.
        reEncode.reEncode("X1", new File(System.getProperty("basedir", "."), "pom.xml").getPath(),
                System.getProperty("java.io.tmpdir") + "/X1.ts");
        // The loop polls every 200 ms for at most 30 seconds. If the job is still running by then,
        // the assertTrue after the loop fails.
        long end = System.currentTimeMillis() + 30000;
        while (!reEncode.isComplete() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(reEncode.isComplete());
        assertEquals("X1", reEncode.getXportID());
        assertNotNull(reEncode.getErrorMessage());

        MPEGProperties properties = new MPEGPropertiesServiceLocator().getMPEGProperties(new URL(base + "MPEGProperties"));
        assertNotNull(properties.validate("missing.ts"));
    }
}
