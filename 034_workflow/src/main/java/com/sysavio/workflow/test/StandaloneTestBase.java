package com.sysavio.workflow.test;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.ProcessFinder;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.testng.annotations.Test;

/**
 * Tests that must run serially but can't start and stop nodes on the local host.
 *
 */
@Test(groups = TestGroups.STANDALONE)
public abstract class StandaloneTestBase extends WorkflowTestBase
{
    /**
     * Thin wrappers over TestUtil that control the local node.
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

    /**
     * Restarts the node running this process in a way does does not interfere
     * with the test harness. If the bootstrap is running on the current host
     * that will be restarted and newly added test files (par's and processes)
     * will be lost. This is a problem since in physical test setups there are often
     * multiple bootstraps and the current host is not likely to be running the one
     * running the test.
     */
    protected void restartNodeRunningThisProcess(WorkflowProcess process) throws IOException
    {
        // If this node owns the process, a plain local restart is enough. Otherwise the bootstrap
        // is restarted without waiting, and the test then blocks.
        if (ProcessFinder.isOwner(process))
        {
            TestUtil.restart();
        }
        else
        {
            TestUtil.restartBootstrapAsync();

            // Something has already failed but maybe it will be more clear
            // in the test log what actually happened if the test is still
            // running while the bootstrap starts stopping
            try
            {
                // Two minutes keep the test alive while the bootstrap stops and starts. An
                // interrupt ends the wait early and is not rethrown.
                TimeUnit.MINUTES.sleep(2);
            }
            catch (InterruptedException e)
            {
            }
        }
    }
}
