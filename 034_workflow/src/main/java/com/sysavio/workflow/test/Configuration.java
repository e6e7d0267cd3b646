/*
 * Suite-wide setup and teardown for the workflow tests. Before any suite test runs, it starts the
 * platform from "workflow.xml", deploys one XML template and a long list of .par template
 * archives, pauses, switches every known resource online and pauses again. After the suite, it
 * stops the platform under the same configuration name. Tests that look templates up by name
 * depend on these deployments having completed beforehand.
 */
package com.sysavio.workflow.test;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.test.util.TestUtil;

import java.io.File;

import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.Test;

/**
 * Places this class in the normal, sequential and cluster groups, using the names defined in
 * TestGroups.
 */
@Test(groups = {TestGroups.NORMAL, TestGroups.SEQUENTIAL, TestGroups.CLUSTER})
public class Configuration 
{
    // Runs once for the whole suite, so every template deployed here is shared by all test classes
    // rather than redeployed per class.
    @BeforeSuite
    public void beforeSuite() throws Exception
    {
        // The platform is started first and synchronously, so it is up before any deploy call. The
        // configuration name must match the one afterSuite passes to stop.
        Platform.getPlatform().start("workflow.xml");
    	
        // This is the only template loaded through deployXml from a plain XML file; every other
        // template below is a .par archive passed to deploy.
        TestUtil.deployXml(new File("resources/template/pizza-timeout.xml"));
        
        // These are relative File paths, so they resolve against the JVM working directory, and
        // the suite must be launched from the directory that contains resources/template.
        TestUtil.deploy(new File("resources/template/basic-assign-template.par"));
        TestUtil.deploy(new File("resources/template/basic-timeout-template.par"));
        
        TestUtil.deploy(new File("resources/template/blank-template.par"));
        TestUtil.deploy(new File("resources/template/blank-parameterized-template.par"));
        
        TestUtil.deploy(new File("resources/template/subprocess-children-template.par"));
        TestUtil.deploy(new File("resources/template/subprocess-parent-template.par"));

        TestUtil.deploy(new File("resources/template/subprocess-error-children-template.par"));
        TestUtil.deploy(new File("resources/template/subprocess-error-parent-template.par"));
        
        TestUtil.deploy(new File("resources/template/loop-call-resource-template.par"));
        TestUtil.deploy(new File("resources/template/loop-without-message-template.par"));
        TestUtil.deploy(new File("resources/template/loop-diff-type-template.par"));
        TestUtil.deploy(new File("resources/template/loop-subprocess-template.par"));
        TestUtil.deploy(new File("resources/template/loop-subprocess-with-loop-template.par"));
        TestUtil.deploy(new File("resources/template/loop-superstate-template.par"));
        TestUtil.deploy(new File("resources/template/loop-superstate-retry-template.par"));
        TestUtil.deploy(new File("resources/template/loop-in-superstate-template.par"));
        TestUtil.deploy(new File("resources/template/loop-invalid-condition-template.par"));
        
        TestUtil.deploy(new File("resources/template/branch-fail-template.par"));
        TestUtil.deploy(new File("resources/template/branch-pause-cancel-template.par"));
        
        TestUtil.deploy(new File("resources/template/assign-multithread-variable-template.par"));

        TestUtil.deploy(new File("resources/template/list-message-template.par"));
        TestUtil.deploy(new File("resources/template/list-index-template.par"));
        TestUtil.deploy(new File("resources/template/list-index-superstate-template.par"));

        TestUtil.deploy(new File("resources/template/exception-ignore-template.par"));
        TestUtil.deploy(new File("resources/template/exception-catch-template.par"));
        TestUtil.deploy(new File("resources/template/exception-retry-template.par"));
        
        TestUtil.deploy(new File("resources/template/combo-1-template.par"));
        
        TestUtil.deploy(new File("resources/template/list-parameter-required-template.par"));
        TestUtil.deploy(new File("resources/template/loop-combo-template.par"));
        
        TestUtil.deploy(new File("resources/template/variable-default-value-assigned-template.par"));
        TestUtil.deploy(new File("resources/template/loop-manual-task-template.par"));
        TestUtil.deploy(new File("resources/template/branch-queued-template.par"));

        TestUtil.deploy(new File("resources/template/exception-assignnode-null-value-template.par"));
        TestUtil.deploy(new File("resources/template/stack-overflow-template.par"));

        TestUtil.deploy(new File("resources/template/exception-timeout-template.par"));
        
        TestUtil.deploy(new File("resources/template/search-workorder-template.par"));
        TestUtil.deploy(new File("resources/template/FailureTemplate.par"));
        
        TestUtil.deploy(new File("resources/template/four-node-template.par"));
        
        TestUtil.deploy(new File("resources/template/echo-template.par"));
        
        // File names that contain spaces are passed exactly as written; java.io.File needs no
        // escaping for them.
        TestUtil.deploy(new File("resources/template/Title Distribution.par"));
        TestUtil.deploy(new File("resources/template/UserTaskTemplate.par"));
        
        TestUtil.deploy(new File("resources/template/Custom Action Failure.par"));
        TestUtil.deploy(new File("resources/template/message-nack-template.par"));
        TestUtil.deploy(new File("resources/template/branch-message-nack-template.par"));
        TestUtil.deploy(new File("resources/template/external-page-parameter-verification.par"));

        TestUtil.deploy(new File("resources/template/global-exception-catch-template.par"));
        TestUtil.deploy(new File("resources/template/global-exception-ignore-template.par"));
        TestUtil.deploy(new File("resources/template/global-exception-retry-template.par"));
        TestUtil.deploy(new File("resources/template/global-fail-node-ignore-exception-test.par"));
        TestUtil.deploy(new File("resources/template/global-exception-nack-message-template.par"));

        TestUtil.deploy(new File("resources/template/subprocess-global-fail-exception.par"));
        TestUtil.deploy(new File("resources/template/subprocess-global-ignore-exception.par"));
        TestUtil.deploy(new File("resources/template/subprocess-unhandled-exception.par"));
        TestUtil.deploy(new File("resources/template/subprocess-global-fail-exception-parent-template.par"));
        TestUtil.deploy(new File("resources/template/subprocess-global-ignore-exception-parent-template.par"));
        TestUtil.deploy(new File("resources/template/parent-global-fail-subprocess-unhandled-exception.par"));
        TestUtil.deploy(new File("resources/template/parent-global-ignore-subprocess-unhandled-exception.par"));
        TestUtil.deploy(new File("resources/template/subprocess-global-catch-exception-parent-template.par"));
        TestUtil.deploy(new File("resources/template/subprocess-global-catch-exception-template.par"));

        // A fixed 20-second pause after all deploy calls; nothing here checks whether each
        // template actually became available.
        Thread.sleep(20000);
        
        ResourceManagement resourceManagement = TestUtil.getResourceManagement();
        // Every resource returned is brought online by id, one call per resource; if the list is
        // empty, the loop does nothing.
        for (Resource r : resourceManagement.getAllResources())
        {
            resourceManagement.setResourceOnline(r.getId());
        }

        // A second fixed wait of 60 seconds, so the sleeps alone make beforeSuite take at least
        // 20000 + 60000 = 80000 ms.
        Thread.sleep(60000);
    }

    @AfterSuite
    public void afterSuite()
    {
    	// Uses the same configuration name that beforeSuite passed to start.
    	Platform.getPlatform().stop("workflow.xml");
    }
}
