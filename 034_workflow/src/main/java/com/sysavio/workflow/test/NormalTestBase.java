package com.sysavio.workflow.test;

import org.testng.annotations.Test;

/**
 * Test that can run with a static set of nodes but must be done one test class
 * at a time.
 *
 */
@Test(groups = TestGroups.NORMAL)
public abstract class NormalTestBase extends WorkflowTestBase
{

}
