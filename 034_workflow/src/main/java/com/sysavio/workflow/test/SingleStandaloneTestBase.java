package com.sysavio.workflow.test;

import com.sysavio.workflow.test.util.TestUtil;

import org.testng.annotations.Test;

/**
 * Tests that must run serially but can't start and stop nodes on the local host.
 * If a test can run on multiple hosts, should not use this, or @Test(groups = TestGroups.SINGLE_STANDALONE)
 *
 */
@Test(groups = TestGroups.SINGLE_STANDALONE)
public class SingleStandaloneTestBase extends WorkflowTestBase
{
    /**
     * Thin wrappers over TestUtil for the local node. Unlike the other base classes, this one is
     * not abstract.
     */
    protected void start()
    {
        TestUtil.start();
    }

    protected void stop()
    {
        TestUtil.stop();
    }

    protected void restart()
    {
        TestUtil.restart();
    }
}
