/*
 * Starts a Hazelcast instance in the test JVM, records each cluster member's IP and port, and
 * checks the resources of system id RESOURCE_ID whose heartbeat connection string carries that
 * port. The tests run in priority order and build on each other. First, every such resource must
 * be ONLINE and named after a member IP. Next, the service on every member except the local one is
 * stopped over SSH; after the longest heartbeat interval plus five seconds, those resources must
 * show HEARTBEAT_ERROR. Last, the services are restarted and all resources must be ONLINE again.
 * heartbeatFrequency is shared state: the first test raises it and the second waits on it.
 */
package com.sysavio.workflow.resource.test;

import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.test.util.RemoteCmds;
import com.sysavio.workflow.test.util.TestUtil;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/**
 * Test the status of cluster resources.
 * 
 * <p>Scenarios:
 * 1. resource status on initial startup
 * 2. resource status when the other nodes are shutdown
 * 3. resource status when the other nodes are restarted
 * 
 */
public class ClusterStatusResourceTest extends Assert {

    /**
     * Five minutes in milliseconds, slept after restarting the remote services so they can rejoin
     * before their resources are checked.
     */
    private static long initialWaitForStartup = 300000;
    private static final Logger logger = Logger.getLogger(ClusterStatusResourceTest.class);
    private static String localIp;
    private static final String RESOURCE_ID = "CR";
    
    private ResourceManagement resourceManagement = TestUtil.getResourceManagement();
    private Set<Member> members;
    private HazelcastInstance hazelcastInstance;
    private int hazelcastPort;
    private List<String> hazelcastIps = new ArrayList<String>();
    /**
     * Milliseconds to wait for heartbeats to lapse. It starts at 30000 and is only raised by
     * testInitialClusterResourcesStatus, so it stays at 30000 if that test does not run.
     */
    private long heartbeatFrequency = 30000;
    
    protected static final String SSH_USERNAME = "root";
    protected static final String SSH_PASSWORD = "<ssh-password>";
    protected static int sshPort = 22;

    /**
     * Keeps a resource only if its heartbeat connection string contains ":" plus the cluster port,
     * so all members are assumed to listen on that one port.
     */
    private List<Resource> getCRHazelcastResources() {
        List<Resource> hzResources = new ArrayList<Resource>();
        List<Resource> resources = resourceManagement.getResourcesBySystemId(RESOURCE_ID);

        for (Resource resource : resources) {
            if (resource.getHeartbeatConnectionString().contains(":" + hazelcastPort)) {
                hzResources.add(resource);
            }
        }
        return  hzResources;
    }

    @BeforeClass
    public void init() throws UnknownHostException {
        // Get list of cluster members IPs from a hazelcast instance and store in hazelcastIps list.
        hazelcastInstance = Hazelcast.newHazelcastInstance();
        members = hazelcastInstance.getCluster().getMembers();
        for (Member member : members) {
            // Overwritten for each member, so the port of the last member visited is the one used
            // for filtering.
            hazelcastPort = member.getInetSocketAddress().getPort();
            logger.info("Found member ip " + member.getInetSocketAddress().getAddress().getHostAddress() + ", port = " + hazelcastPort);
            hazelcastIps.add(member.getInetSocketAddress().getAddress().getHostAddress());
        };

        // Compared with the member IPs to decide which node must never be stopped or started
        // remotely.
        localIp = Inet4Address.getLocalHost().getHostAddress();
        logger.info("Local Ip = " + localIp);

    }

    /**
     * alwaysRun makes the Hazelcast instance shut down even when tests fail or are skipped, so the
     * JVM is not left as a cluster member.
     */
    @AfterClass(alwaysRun = true)
    public void shutdownHazelcast() {
        if (hazelcastInstance != null) {
            hazelcastInstance.getLifecycleService().shutdown();
        }
    }

    @Test(priority=1)
    public void testInitialClusterResourcesStatus() {

        List<Resource> resources = getCRHazelcastResources();
        
        assertEquals(resources.size(), members.size(), "Size of CR resources");

        for (Resource r : resources) {
            // Keeps the larger of the current wait and this resource's frequency, which is in
            // seconds and scaled by 1000. Example: a frequency of 45 gives 45000, which beats
            // 30000, and 45000 becomes the new wait.
            heartbeatFrequency = r.getHeartbeatFrequency().longValue() * 1000L > heartbeatFrequency ? r.getHeartbeatFrequency().longValue() * 1000L : heartbeatFrequency;
            logger.info("Verifying resource " + r.getName() + " Administation state " + r.getAdministrationState() + " Operational state " + r.getOperationalState() + " Heartbeat Frequency = " + r.getHeartbeatFrequency());
            String name = r.getName().substring(r.getName().indexOf("_") + 1);
            name = name.substring(0, name.indexOf(":"));
            assertTrue(hazelcastIps.contains(name), r.getName() + " is hazelcast member");
            assertEquals(r.getAdministrationState().toString(), ResourceState.ONLINE.toString(), "Administation state of " + r.getName());
            assertEquals(r.getOperationalState().toString(), ResourceState.ONLINE.toString(), "Operational state of " + r.getName());
        }
    }

    @Test(priority=2)
    public void testClusterResourcesStatusOnStutdown() throws Exception {
        
        // Shutdown all manager nodes but the local node
        for (String ip : hazelcastIps) {
            // The local node stays up so that this JVM and the resource manager it queries keep
            // running.
            if (!(localIp.equals(ip))) {
                stopCms(ip);
            }
        }

        // Sleeps one full heartbeat interval plus a 5000 ms margin, so each stopped node misses at
        // least one heartbeat.
        Thread.sleep(heartbeatFrequency + 5000);

        List<Resource> resources = getCRHazelcastResources();
        
        assertEquals(resources.size(), hazelcastIps.size(), "Size of CR resources");
        
        for (Resource r : resources) {
            
            // The local node's resource is recognised by the IP in its name equalling the local IP.
            String name = r.getName().substring(r.getName().indexOf("_") + 1);
            if (name.substring(0, name.indexOf(":")).equals(localIp)) {
                assertEquals(r.getAdministrationState().toString(), ResourceState.ONLINE.toString(), "Administation state of " + r.getName());
                assertEquals(r.getOperationalState().toString(), ResourceState.ONLINE.toString(), "Operational state of " + r.getName());
                continue;
            }
            assertEquals(r.getAdministrationState().toString(), ResourceState.ONLINE.toString(), "Administation state of " + r.getName());
            // Stopping a node changes only the operational state; the administration state stays
            // ONLINE.
            assertEquals(r.getOperationalState().toString(), ResourceState.HEARTBEAT_ERROR.toString(), "Operational state of " + r.getName());
        }
    }
    

    @Test(priority=3)
    public void testClusterResourcesStatusOnNodeRejoin() throws Exception {

        // Start all manager nodes but the local node
        for (String ip : hazelcastIps) {
            if (!(localIp.equals(ip))) {
                startCms(ip);
            }
        }

        // No polling is done; the full fixed startup wait always passes before the states are
        // read.
        Thread.sleep(initialWaitForStartup);

        List<Resource> resources = getCRHazelcastResources();
        
        assertEquals(resources.size(), hazelcastIps.size(), "Size of CR resources");
        
        for (Resource r : resources) {
            assertEquals(r.getAdministrationState().toString(), ResourceState.ONLINE.toString(), "Administation state of " + r.getName());
            assertEquals(r.getOperationalState().toString(), ResourceState.ONLINE.toString(), "Operational state of " + r.getName());
        }
    }
    
    private void stopCms(String ip) throws Exception {
        serviceCms(ip, "stop");
    }
    
    private void startCms(String ip) throws Exception {
        serviceCms(ip, "start");
    }
    
    /**
     * Runs "service cms start" or "service cms stop" on the given host over SSH, using the class's
     * fixed user, password and port.
     */
    private void serviceCms(String ip, String action) throws Exception {
        logger.info(action + "ing CMS on " + ip);
        RemoteCmds remote = new RemoteCmds(ip, SSH_USERNAME, SSH_PASSWORD, sshPort);
        remote.runCmd("service cms " + action);
    }
    

}
