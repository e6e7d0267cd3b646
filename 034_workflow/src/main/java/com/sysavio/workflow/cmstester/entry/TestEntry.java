/*
 * Runs two external test suites under TestNG, one per test method, each by building a client over
 * the shared TestClient.cfg file and calling run.
 */
package com.sysavio.workflow.cmstester.entry;

import com.ericsson.cms.test.client.TestClientException;
import com.sysavio.workflow.test.util.MyTestClient;

import org.testng.annotations.Test;

public class TestEntry {

    @Test(groups = {"cmstester"})
    public void runCmstetsterActionitemsTest() throws TestClientException {
        // Each method builds its own client, so the two tests share no client state; any
        // TestClientException from construction or run propagates and fails that test.
        MyTestClient testClient = new MyTestClient("TestClient.cfg", "com.sysavio.workflow.actionitems.test", "Actionitems");
        testClient.run();
    }

    @Test(groups = {"cmstester"})
    public void runCmstetsterClusterStatusTest() throws TestClientException {
        MyTestClient testClient = new MyTestClient("TestClient.cfg", "com.sysavio.workflow.resource.test", "ClusterStatus");
        testClient.run();
    }
}
