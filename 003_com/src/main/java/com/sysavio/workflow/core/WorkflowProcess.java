/*
 * Extends a jBPM process instance with a status, a requested status, a priority, a note, a
 * variable set, an active flag and a reentrant lock. Its root token is a CustomToken, and the
 * delete, pause, resume, retry, cancel and restart checks read the root token's status and
 * requested status, not this object's own status field. Deleting marks the process inactive and
 * announces a DELETED event through the default mediator; callers must pair lock with unlock.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;

public class WorkflowProcess extends ProcessInstance
{
    private static final long serialVersionUID = 5496751459211432922L;

    private ProcessStatus status;
    private ProcessStatus requestedStatus;
    private ProcessPriority priority;
    private WorkflowProcessNote note;
    private Set<WFSVariableInstance> variables = new HashSet<WFSVariableInstance>();
    private boolean active = true;
    private static final Logger logger = Logger.getLogger(WorkflowProcess.class);
    /**
     * Created in both constructors, so every instance has a lock whichever constructor builds it.
     */
    private Lock lock;

    protected WorkflowProcess()
    {
        lock = new ReentrantLock();
    }

    
    public WorkflowProcess(ProcessDefinition processDefinition, ProcessPriority processPriority)
    {
        super(processDefinition);
        
        this.priority = processPriority;
        // Sets the root token to a CustomToken, which getRootToken casts back without checking.
        rootToken = new CustomToken(this);
        lock = new ReentrantLock();
    }
    
    
    @Override
    public CustomToken getRootToken()
    {
        return (CustomToken)rootToken;
    }
    
    
    ProcessStatus getStatus()
    {
        return status;
    }
    

    void setStatus(ProcessStatus status)
    {
        // Logs only real changes after the first assignment, so setting the initial status writes
        // nothing.
        if ( (this.status != null) && (status != this.status) ) {
            logger.debug(this + " -> " + status);
        }
        this.status = status;
    }
    
    
    ProcessStatus getRequestedStatus()
    {
        return requestedStatus;
    }
    

    void setRequestedStatus(ProcessStatus requestedStatus)
    {
        this.requestedStatus = requestedStatus;
    }
    
    
    public ProcessPriority getPriority()
    {
        return priority;
    }
    
    
    public void setPriority(ProcessPriority priority)
    {
        this.priority = priority;
    }
    
    
    public WorkflowProcessNote getNote()
    {
        return note;
    }
    
    
    public void setNote(WorkflowProcessNote note)
    {
        // The note must be non-null, since the back-reference to this process is set on it
        // straight away.
        this.note = note;
        this.note.setProcess(this);
    }


    public Set<WFSVariableInstance> getVariables()
    {
        return variables;
    }


    private void setVariables(Set<WFSVariableInstance> variables)
    {
        this.variables = variables;
    }
    
    
    public boolean isActive()
    {
        return active;
    }
    
    
    public void delete()
    {
        // Only a cancelled, errored or completed root token allows deletion; otherwise the process
        // stays active and no event fires.
        if (!getCanBeDeleted())
            throw new InvalidProcessStateException(toString());
        
        active = false;
        fireEvent(WorkflowProcessEventType.DELETED);
    }
    
    
    /**
     * Blocks until the lock is free; being reentrant, the same thread may lock again but must
     * unlock once for each lock.
     */
    public void lock()
    {
        lock.lock();
    }
    

    public void unlock()
    {
        lock.unlock();
    }
    
    
    public boolean getCanBeDeleted()
    {
        ProcessStatus status = getRootToken().getStatus();

        return status == ProcessStatus.CANCELLED || status == ProcessStatus.ERROR 
            || status == ProcessStatus.COMPLETED;
    }
    
    
    public boolean getCanBePaused()
    {
        ProcessStatus status = getRootToken().getStatus();
        ProcessStatus requestedStatus = getRootToken().getRequestedStatus();
        
        // Pausing is refused once the root token is paused, cancelled, errored or completed, or
        // already has a pause or cancel requested.
        return status != ProcessStatus.PAUSED && requestedStatus != ProcessStatus.PAUSED
            && status != ProcessStatus.CANCELLED && requestedStatus != ProcessStatus.CANCELLED
            && status != ProcessStatus.ERROR && status != ProcessStatus.COMPLETED;        
    }
    
    
    public boolean getCanBeResumed()
    {
        return getRootToken().getStatus() == ProcessStatus.PAUSED;
    }

    
    public boolean getCanBeRetried()
    {
        ProcessStatus status = getRootToken().getStatus();
        
        if (status == ProcessStatus.ERROR)
            return true;
        
        boolean failed = false;
        
        // Besides a root token in ERROR, a retry is allowed only when the root is BRANCHED and
        // some non-root token is in ERROR; a failed child under a root in any other status gives
        // false.
        for (CustomToken token : findAllTokens())
            failed = failed || (!token.isRoot() 
                    &&token.getStatus() == ProcessStatus.ERROR
                    && status == ProcessStatus.BRANCHED);
        
        return failed;
    }
    
    
    public boolean getCanBeCancelled()
    {
        ProcessStatus status = getRootToken().getStatus();
        ProcessStatus requestedStatus = getRootToken().getRequestedStatus();

        // Paused and errored processes can still be cancelled; only cancelled, cancel-requested or
        // completed ones are refused.
        return status != ProcessStatus.CANCELLED && requestedStatus != ProcessStatus.CANCELLED
            && status != ProcessStatus.COMPLETED;
    }
    
    
    public boolean getCanBeRestarted()
    {
        ProcessStatus status = getRootToken().getStatus();
        
        return status == ProcessStatus.CANCELLED || status == ProcessStatus.ERROR;
    }
    
    
    @SuppressWarnings("unchecked")
    @Override
    public List<CustomToken> findAllTokens()
    {
        List<CustomToken> tokens = null; 
        
        // A concurrent change to the tokens makes the walk start again.
        while (tokens == null)
        {
            try 
            {
                // The loop repeats until one walk finishes without a
                // ConcurrentModificationException, logging each retried attempt; the unchecked
                // result assumes every token is a CustomToken.
                tokens = super.findAllTokens();
            }
            catch (ConcurrentModificationException ignore)
            {
                logger.warn(rootToken + ", walking the tokens again after " + ignore.getMessage(), ignore);
            }
        }

        return tokens;
    }
    
    
    private void fireEvent(WorkflowProcessEventType type)
    {
        DefaultMediator.getInstance().send(new WorkflowProcessEvent(this, this, type));
    }
    
    
    @Override
    public String toString()
    {
        // Shows this object's own status field, which can differ from the root token's status used
        // by the checks above.
        return "[" + getId() + "] " + status;
    }    
}
