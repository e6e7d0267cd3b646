package com.sysavio.workflow.test;

/**
 * A place to put test group names so using them in the test classes and other code
 * environments does not have to be duplicated.
 * 
 * Groups
 * normal
 *      Tests that can be run in different orders and are expected to work on
 *      a static set of nodes but must be done one at a time.
 *      
 * sequential
 *      Tests that must be run in order and are expected to work on a static set
 *      of nodes but must be done one at a time.
 *      
 * standalone
 *      Tests that must run serially but can't start and stop nodes on the local host.
 *      Any nodes that can be started or stopped must be of the local host.
 *      Normally this would mean the test runner starts all the nodes, stops them,
 *      and runs the bootstrap.
 *      
 * single-standalone
 *      Tests that must run serially but can't start and stop nodes on the local host.
 *      If a test can run on multiple hosts, should not use this, or @Test(groups = TestGroups.STANDALONE
 *      
 * cluster
 *      Tests that must run serially and need the config to start, stop, and restart nodes
 *      including nodes on other hosts.
 *      
 *      You may find tests in this group that can in fact run on a static set of nodes on different
 *      hosts (as opposed to the local host). If the nodes have not already been started you must
 *      make it clear exactly which tests are in which group, otherwise some tests will get run
 *      when they should not (in pipeline executions that only start nodes on the local host).
 *      
 * cmstester
 *      CMS Tests that must run serially and need the config to start, stop, and
 *      restart nodes including nodes on other hosts.
 */
public class TestGroups
{
    public static final String NORMAL = "normal";
    public static final String SEQUENTIAL = "sequential";
    /**
     * STANDALONE and SINGLE_STANDALONE are separate groups; selecting one does not pick up classes
     * in the other.
     */
    public static final String STANDALONE = "standalone";
    public static final String SINGLE_STANDALONE = "single-standalone";
    public static final String CLUSTER = "cluster";
    public static final String CMSTESTER = "cmstester";
}
