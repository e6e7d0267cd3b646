/*
 * Holds a detached copy of a WorkflowProcess: its id, priority, toString text, the raw log-level
 * context variable, and its process definition wrapped in a WorkflowTemplateProxy. Each value is
 * read once in the constructor, so the copy does not follow later changes to the source process.
 * The overridden getters answer from these fields. Every other method below them throws a
 * RuntimeException, so tokens, variables, context and lifecycle actions cannot be reached through
 * the proxy. CustomTokenProxy builds one of these for its process instance.
 */
package com.sysavio.workflow.core.proxy;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.LogLevel;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WFSVariableInstance;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowProcessNote;
import com.sysavio.workflow.core.WorkflowTemplate;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.RuntimeAction;
import org.jbpm.graph.exe.Token;
import org.jbpm.logging.exe.LoggingInstance;
import org.jbpm.module.exe.ModuleInstance;
import org.jbpm.taskmgmt.exe.TaskMgmtInstance;

/**
 * {@link WorkflowProcess} serialization proxy
 *
 */
public class WorkflowProcessProxy extends WorkflowProcess {

    /**
     * Pinned so that Java serialization keeps accepting earlier streams of this class while its
     * fields stay compatible.
     */
    private static final long serialVersionUID = -4834479512680684726L;
    
    private final long processId;
    private final ProcessPriority processPriority;
    private final WorkflowTemplate template;
    private final String processString;
    /**
     * Kept as the raw string from the context variable rather than as a LogLevel. It is null when
     * the variable is unset, and getLogLevel converts it on each call.
     */
    private final String logLevel;

    /**
     * Precondition: the process must be non-null and must return a non-null context instance,
     * otherwise the getVariable call fails with a NullPointerException.
     */
    public WorkflowProcessProxy(final WorkflowProcess process) {
        super();
        processId = process.getId();
        processPriority = process.getPriority();
        processString = process.toString();
        // The cast throws a ClassCastException if the variable holds anything other than a String.
        logLevel = (String) process.getContextInstance().getVariable(LogLevel.LEVEL);
        // getProcessDefinition therefore always returns this template proxy, not the live
        // definition.
        template = new WorkflowTemplateProxy(process.getProcessDefinition());
    }

    @Override
	public long getId() {
        return processId;
    }
    
    @Override
	public ProcessPriority getPriority() {
        return processPriority;
    }
    
    @Override
	public WorkflowTemplate getProcessDefinition() {
        return template;
    }

    /**
     * A missing variable maps to LogLevel.ALL; otherwise the stored name goes through
     * LogLevel.valueOf. For example, null gives ALL, and the string "ALL" also gives ALL.
     */
    @Override
	public LogLevel getLogLevel() {
        if (logLevel == null) {
            return LogLevel.ALL;
        }
        return LogLevel.valueOf(logLevel);
    }
    
    @Override
	public String toString() {
        return processString;
    }

	/**
	 * From here on, each method throws a RuntimeException with the same message; the root token
	 * and super-process token in particular cannot be reached from this proxy.
	 */
	public CustomToken getRootToken() {throw new RuntimeException("Operation not permitted");
	}

	public CustomToken getSuperProcessToken() {throw new RuntimeException("Operation not permitted");
	}

	public void setPriority(ProcessPriority priority) {throw new RuntimeException("Operation not permitted");
	}

	public WorkflowProcessNote getNote() {throw new RuntimeException("Operation not permitted");
	}

	public void setNote(WorkflowProcessNote note) {throw new RuntimeException("Operation not permitted");
	}

	public Set<WFSVariableInstance> getVariables() {throw new RuntimeException("Operation not permitted");
	}

	public void addProtectionKey(ProtectionKey key) {throw new RuntimeException("Operation not permitted");
	}

	public boolean isActive() {throw new RuntimeException("Operation not permitted");
	}

	public void delete() {throw new RuntimeException("Operation not permitted");
	}

	public void lock() {throw new RuntimeException("Operation not permitted");
	}

	public void unlock() {throw new RuntimeException("Operation not permitted");
	}

	/**
	 * These permission checks throw rather than return false, so code must not ask a proxy which
	 * actions are allowed.
	 */
	public boolean getCanBeDeleted() {throw new RuntimeException("Operation not permitted");
	}

	public boolean getCanBePaused() {throw new RuntimeException("Operation not permitted");
	}

	public boolean getCanBeResumed() {throw new RuntimeException("Operation not permitted");
	}

	public boolean getCanBeRetried() {throw new RuntimeException("Operation not permitted");
	}

	public boolean getCanBeCancelled() {throw new RuntimeException("Operation not permitted");
	}

	public boolean getCanBeRestarted() {throw new RuntimeException("Operation not permitted");
	}

	/**
	 * Even this protected hook throws, so any inherited code that calls it on a proxy fails the
	 * same way.
	 */
	@Override
	protected boolean hasParent() {throw new RuntimeException("Operation not permitted");
	}

	public List<CustomToken> findAllTokens() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void end() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void addRuntimeActions() {throw new RuntimeException("Operation not permitted");
	}

	public ModuleInstance addInstance(ModuleInstance moduleInstance) {throw new RuntimeException("Operation not permitted");
	}

	public ModuleInstance removeInstance(ModuleInstance moduleInstance) {throw new RuntimeException("Operation not permitted");
	}

	public ModuleInstance getInstance(Class clazz) {throw new RuntimeException("Operation not permitted");
	}

	/**
	 * The context instance is unavailable here, which is why the log level is read into a field at
	 * construction and getLogLevel never comes through this method.
	 */
	public ContextInstance getContextInstance() {throw new RuntimeException("Operation not permitted");
	}

	public TaskMgmtInstance getTaskMgmtInstance() {throw new RuntimeException("Operation not permitted");
	}

	public LoggingInstance getLoggingInstance() {throw new RuntimeException("Operation not permitted");
	}

	public void signal() {throw new RuntimeException("Operation not permitted");
	}

	public void signal(String transitionName) {throw new RuntimeException("Operation not permitted");
	}

	public void signal(Transition transition) {throw new RuntimeException("Operation not permitted");
	}

	public void suspend() {throw new RuntimeException("Operation not permitted");
	}

	public void resume() {throw new RuntimeException("Operation not permitted");
	}

	public RuntimeAction addRuntimeAction(RuntimeAction runtimeAction) {throw new RuntimeException("Operation not permitted");
	}

	public RuntimeAction removeRuntimeAction(RuntimeAction runtimeAction) {throw new RuntimeException("Operation not permitted");
	}

	public List getRuntimeActions() {throw new RuntimeException("Operation not permitted");
	}

	public boolean hasEnded() {throw new RuntimeException("Operation not permitted");
	}

	public boolean isTerminatedImplicitly() {throw new RuntimeException("Operation not permitted");
	}

	public Token findToken(String tokenPath) {throw new RuntimeException("Operation not permitted");
	}

	public Collection<?> removeCascadeProcessInstances() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public java.util.Date getStart() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public java.util.Date getEnd() {throw new RuntimeException("Operation not permitted");
	}

	public Map<?, ?> getInstances() {throw new RuntimeException("Operation not permitted");
	}

	@Override
	public void setSuperProcessToken(Token superProcessToken) {throw new RuntimeException("Operation not permitted");
	}

	public boolean isSuspended() {throw new RuntimeException("Operation not permitted");
	}

	/**
	 * The version, start, end, definition and root-token setters throw as well, so the snapshot
	 * cannot be altered after construction.
	 */
	public int getVersion() {throw new RuntimeException("Operation not permitted");
	}

	public void setVersion(int version) {throw new RuntimeException("Operation not permitted");
	}

	public void setEnd(java.util.Date end) {throw new RuntimeException("Operation not permitted");
	}

	public void setProcessDefinition(ProcessDefinition processDefinition) {throw new RuntimeException("Operation not permitted");
	}

	public void setRootToken(Token rootToken) {throw new RuntimeException("Operation not permitted");
	}

	public void setStart(java.util.Date start) {throw new RuntimeException("Operation not permitted");
	}

}
