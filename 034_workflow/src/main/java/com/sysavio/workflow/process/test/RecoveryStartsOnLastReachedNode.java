/*
 * Checks that a process recovered after a restart resumes from the last node it reached rather
 * than from the start. A loop template is given a two-item list and the first manual task is
 * performed. The node running the process is then restarted, and the test expects the pending
 * manual task to carry the second list value. The class starts its own standalone environment
 * before the tests and stops it afterwards.
 */
package com.sysavio.workflow.process.test;

import com.google.common.collect.Lists;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.test.StandaloneTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jbpm.taskmgmt.exe.TaskInstance;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class RecoveryStartsOnLastReachedNode extends StandaloneTestBase {
    private static final String LIST_VARIABLE_NAME = "manualVariableList";
    private static final String VALUE_FIRST = "Wrong Manual Task";
    private static final String VALUE_SECOND = "Right Manual Task";
    private static final String VARIABLE_NAME = "loopManualVariable";

    @BeforeClass
    public void beforeClass() throws Exception {
        super.start();
        Thread.sleep(20000);
    }

    @AfterClass
    public void afterClass() {
        super.stop();
    }

    @Test
    private void testRestartOnLastRunNode() throws Exception {
        // start a process from the template
        WorkflowProcess wp = run("loop-manual-task-template", getParameters());
        assertNotNull(wp);
        long id = wp.getId();

        // when process start running
        assertTrue(ProcessUtils.sleepUntilStatus(id, 10000, ProcessStatus.BUSY));
        Thread.sleep(5 * 1000);
        wp = ProcessUtils.get(id);

        // perform manual task for first iteration
        assertNotNull(ProcessUtils.getTaskInstance(wp));
        ProcessUtils.performManualTask(wp);

        // sleep for process start up
        Thread.sleep(30 * 1000);

        // restart node running this process
        restartNodeRunningThisProcess(ProcessUtils.get(wp.getId()));

        // check the manual task of the second iteration of loop
        wp = ProcessUtils.get(id);
        // If recovery had restarted the process from its beginning, the pending task would hold
        // VALUE_FIRST and this assertion would fail.
        TaskInstance task = ProcessUtils.getTaskInstance(wp);
        assertNotNull(task);
        assertEquals(task.getVariable(VARIABLE_NAME), VALUE_SECOND);
    }

    private Map<String, Object> getParameters() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The list order sets the loop order: the first iteration's task holds VALUE_FIRST and the
        // second holds VALUE_SECOND, which is the value the final assertion compares against.
        params.put(LIST_VARIABLE_NAME, new ArrayList<String>(Lists.<String>newArrayList(VALUE_FIRST, VALUE_SECOND)));
        return params;
    }
}
