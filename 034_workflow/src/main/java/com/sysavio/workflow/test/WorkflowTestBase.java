/*
 * Base for workflow tests. The run and runMultiple methods create processes through ProcessUtils
 * and record them in createdProcesses. After each test method, afterMethod reloads every recorded
 * process, cancels its root token, deletes it, and removes it and its whole subprocess tree
 * through the Elasticsearch persistence helper. numberOfProcessesOfStatus counts recorded
 * processes whose root token currently has a given status.
 */
package com.sysavio.workflow.test;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;
import com.sysavio.workflow.test.util.ProcessUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.testng.Assert;
import org.testng.annotations.AfterMethod;

public class WorkflowTestBase extends Assert
{
    /**
     * Per-instance record of the processes this test created; it is cleared at the end of
     * afterMethod so the next method starts empty.
     */
    protected Set<WorkflowProcess> createdProcesses = new HashSet<WorkflowProcess>();

    protected static final long PROCESS_START_TIMEOUT = 5 * 1000;

    @AfterMethod
    public void afterMethod() throws Exception
    {
        for(WorkflowProcess p : createdProcesses)
        {
            // Reloads by id so cleanup works from the current state, including subprocess
            // instances, rather than the object returned at creation.
            p = ProcessUtils.get(p.getId());
            
            // Each get() blocks, so cancel finishes before delete, and delete finishes before the
            // index entries are removed. An exception in any step leaves afterMethod before clear
            // runs.
            ProcessUtils.getProcessManager().cancel(p.getRootToken()).get();
            ProcessUtils.getProcessManager().delete(p).get();
            deleteProcess(p);
        }

        createdProcesses.clear();
    }
    
    /**
     * Depth-first recursion that removes child entries before the parent's; a null subprocess list
     * counts as having no children.
     */
    private void deleteProcess(WorkflowProcess p) throws Exception
    {
        if(p.getSubProcessInstances() != null)
        {
            for(WorkflowProcess sub : p.getSubProcessInstances())
                deleteProcess(sub);
        }
        getWFSElasticSearchPersistanceHelper().delete(p.getId());
    }


    protected Set<WorkflowProcess> getCreatedProcesses()
    {
        return createdProcesses;
    }

    /**
     * Run a process and add it to the set of created processes that will be
     * deleted upon completion of the test.
     */
    protected WorkflowProcess run(String template, Map<String, Object> params)
        throws DriverException
    {
        WorkflowProcess wp = ProcessUtils.create(template, params);
        getCreatedProcesses().add(wp);

        return wp;
    }

    /**
     * Run a process and add it to the set of created processes that will be
     * deleted upon completion of the test.
     */
    protected WorkflowProcess run(String template)
        throws DriverException
    {
        WorkflowProcess wp = ProcessUtils.create(template, new HashMap<String, Object>());
        getCreatedProcesses().add(wp);

        return wp;
    }

    /**
     * A numberToRun of zero or less returns an empty list. Each process goes through run, so all
     * of them are tracked for cleanup, and they all share the same params map.
     */
    protected List<WorkflowProcess> runMultiple(String template, Map<String, Object> params, int numberToRun)
        throws DriverException
    {
        List<WorkflowProcess> processes = new ArrayList<WorkflowProcess>();
        for(int i=0; i < numberToRun; i++)
        {
            WorkflowProcess wp = run(template, params);
            processes.add(wp);
        }

        return processes;
    }

    protected List<WorkflowProcess> runMultiple(String template, int numberToRun)
        throws DriverException
    {
        return runMultiple(template, new HashMap<String, Object>(), numberToRun);
    }

    protected int numberOfProcessesOfStatus(final ProcessStatus status)
    {
        // Collections2.filter returns a lazy view, so the predicate runs only when size() iterates
        // it, once per tracked process at call time.
        Collection<WorkflowProcess> filtered = Collections2.filter(createdProcesses, new Predicate<WorkflowProcess>() {
            @Override
            public boolean apply(WorkflowProcess p) {
                // Re-fetches each process by id so the current root-token status is compared, not
                // the status stored when it was created.
                return ProcessUtils.get(p.getId()).getRootToken().getStatus().equals(status);
            }
        });

        return filtered.size();
    }

    protected IWFSElasticSearchPersistanceHelper getWFSElasticSearchPersistanceHelper()
    {
        return ServiceRegistry
            .getDefault().lookup(IWFSElasticSearchPersistanceHelper.class);
    }
}
