package com.sysavio.workflow.core;

import com.sysavio.workflow.auth.domain.IProtectionKeyAware;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;
import com.sysavio.workflow.core.util.Reflection;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.context.exe.TokenVariableMap;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.RuntimeAction;
import org.jbpm.graph.log.ProcessInstanceEndLog;
import org.jbpm.instantiation.Delegation;

/**
 * Workflow process
 */
public class WorkflowProcess extends ProcessInstance implements IProtectionKeyAware {

    private static final long serialVersionUID = 5496751459211432922L;

    private ProcessStatus status;

    private ProcessStatus requestedStatus;

    private ProcessPriority priority;

    private Date updateDate;

    private WorkflowProcessNote note;

    private Set<WFSVariableInstance> variables = new HashSet<WFSVariableInstance>();

    private boolean active = true;

    /**
     * The id given by the creator of the work order, unique among the work orders.
     */
    private String createId;

    /**
     * True for a work order read from the jBPM tables of an earlier release.
     */
    private boolean legacy;

    private final static Logger LOGGER = Logger.getLogger(WorkflowProcess.class);

    private Lock lock;

    /**
     * Only the lock is set up here. There is no root token, no priority and no runtime actions;
     * readObject and callers must cope with that.
     */
    protected WorkflowProcess() {
        this.lock = new ReentrantLock();
    }

    /**
     * Constructs a WorkflowProcess
     *
     * @param processDefinition A WorkflowTemplate
     * @param processPriority A ProcessPriority
     */
    public WorkflowProcess(ProcessDefinition processDefinition, ProcessPriority processPriority) {
        super(processDefinition);
        this.priority = processPriority;
        // Replaces the root token with a CustomToken. getRootToken and findAllTokens cast to
        // CustomToken and would throw ClassCastException without this.
        this.rootToken = new CustomToken(this);
        this.lock = new ReentrantLock();
        // Runs last because it needs the processDefinition set by the super constructor.
        addRuntimeActions();
    }

    /**
     * Constructs a WorkflowProcess for a work order.
     *
     * @param createId The id given by the creator of the work order
     * @param processDefinition A WorkflowTemplate
     * @param processPriority A ProcessPriority
     */
    public WorkflowProcess(String createId, ProcessDefinition processDefinition, ProcessPriority processPriority) {
        this(processDefinition, processPriority);
        this.createId = createId;
    }

    /**
     * Rebuilds a stored work order in the given statuses of its root token.
     */
    public WorkflowProcess(ProcessDefinition processDefinition, String createId, ProcessPriority processPriority,
            ProcessStatus status, ProcessStatus requestedStatus) {
        this(createId, processDefinition, processPriority);
        getRootToken().setStatus(status);
        getRootToken().setRequestedStatus(requestedStatus);
    }

    public String getCreateId() {
        return createId;
    }

    /**
     * True until the process is given an id by the data layer.
     */
    public boolean isNew() {
        return getId() == 0;
    }

    public boolean isNotNew() {
        return !isNew();
    }

    /**
     * WARNING! DO NOT USE THIS METHOD OUTSIDE THE CONTEXT OF THE DATA LAYER.
     */
    public void setId(long id) {
        Reflection.reflectSetProtectedFieldValue(id, this, "id");
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isLegacy() {
        return legacy;
    }

    public void setLegacy(boolean legacy) {
        this.legacy = legacy;
    }

    public long getTemplateId() {
        return getProcessDefinition().getId();
    }

    public String getTemplateFullName() {
        return getProcessDefinition().getFullName();
    }

    /**
     * True while the template of this process is the active version.
     */
    public boolean isActivatedTemplate() {
        return getProcessDefinition().isActive();
    }

    /**
     * True when the root token has stopped: completed, cancelled or paused.
     */
    public boolean isStopStatus() {
        return ProcessStatus.getStopStatusSet().contains(getRootToken().getStatus());
    }

    /**
     * True while the process is active and its root token is in a status that crash recovery
     * acts on (see CustomToken.recover): CREATED, RUNNING, BUSY, BRANCHED or QUEUED.
     */
    public boolean getCanBeRecovered() {
        if (!isActive()) {
            return false;
        }
        ProcessStatus status = getRootToken().getStatus();
        return status == ProcessStatus.CREATED || status == ProcessStatus.RUNNING || status == ProcessStatus.BUSY
            || status == ProcessStatus.BRANCHED || status == ProcessStatus.QUEUED;
    }

    /**
     * The notes of this process as text, null when there are none.
     */
    public String getFormatedNotes() {
        return note == null ? null : note.getFormatedNotes();
    }

    /**
     * Adds the text to the notes of this process, creating them when there are none.
     */
    public void appendNotes(String processNotesText) {
        if (note == null) {
            setNote(new WorkflowProcessNote());
        }
        note.appendNotes(processNotesText);
    }

    /**
     * All tokens of this process but the root token.
     */
    public Collection<CustomToken> getChildTokens() {
        Collection<CustomToken> childTokens = new ArrayList<CustomToken>();
        for (CustomToken token : findAllTokens()) {
            if (!token.isRoot()) {
                childTokens.add(token);
            }
        }
        return childTokens;
    }

    /**
     * Finds a subprocess of this process, at any depth, by its id.
     *
     * @return the subprocess, or null when this process holds none with the id
     */
    public WorkflowProcess filterSubProcess(long subProcessId) {
        for (WorkflowProcess subProcess : getSubProcessInstances()) {
            if (subProcess.getId() == subProcessId) {
                return subProcess;
            }
            WorkflowProcess found = subProcess.filterSubProcess(subProcessId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A copy of the variable instances of the token variable map, safe to iterate while the
     * process runs.
     */
    @SuppressWarnings("unchecked")
    public static List<VariableInstance> getContextVariables(TokenVariableMap tokenVariableMap) {
        Map<String, VariableInstance> instances = tokenVariableMap.getVariableInstances();
        if (instances == null) {
            return new ArrayList<VariableInstance>();
        }
        synchronized (tokenVariableMap) {
            return new ArrayList<VariableInstance>(instances.values());
        }
    }

    /**
     * Describes the variables of the context for the log: each name with the type of its value.
     */
    @SuppressWarnings("unchecked")
    public String inspectVariablesInfo(ContextInstance contextInstance) {
        StringBuilder info = new StringBuilder("[").append(getId()).append("] variables {");
        Map<String, Object> contextVariables = contextInstance.getVariables();
        if (contextVariables != null) {
            for (Map.Entry<String, Object> variable : new TreeMap<String, Object>(contextVariables).entrySet()) {
                Object value = variable.getValue();
                info.append(' ').append(variable.getKey()).append(':').append(value == null ? "null" : value.getClass().getSimpleName());
            }
        }
        return info.append(" }").toString();
    }

    @Override
    public WorkflowTemplate getProcessDefinition() {
        return (WorkflowTemplate) super.getProcessDefinition();
    }

    @Override
    public CustomToken getRootToken() {
        return (CustomToken) rootToken;
    }

    @Override
    public CustomToken getSuperProcessToken() {
        return (CustomToken) superProcessToken;
    }

    /**
     * Returns the date of the most recent update to this WorkflowProcess.
     */
    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * Returns the status of this WorkflowProcess.
     */
    public ProcessStatus getStatus() {
        return status;
    }

    /**
     * Sets the status of this WorkflowProcess.
     */
    public void setStatus(ProcessStatus status) {
        // Logs only real transitions. The first assignment from null is not logged.
        if (this.status != null && status != this.status) {
            LOGGER.debug(this + " -> " + status);
        }
        this.status = status;
    }

    /**
     * Returns the requested status of this WorkflowProcess.
     */
    ProcessStatus getRequestedStatus() {
        return requestedStatus;
    }

    /**
     * Sets the requested status of this WorkflowProcess.
     */
    public void setRequestedStatus(ProcessStatus requestedStatus) {
        this.requestedStatus = requestedStatus;
    }

    /**
     * Returns the priority of this WorkflowProcess.
     */
    public ProcessPriority getPriority() {
        return priority;
    }

    /**
     * Sets the priority of this WorkflowProcess.
     */
    public void setPriority(ProcessPriority priority) {
        this.priority = priority;
    }

    /**
     * Returns the note of this WorkflowProcess.
     */
    public WorkflowProcessNote getNote() {
        return note;
    }

    /**
     * Sets the note of this WorkflowProcess.
     */
    public void setNote(WorkflowProcessNote note) {
        this.note = note;
        // A null note throws NullPointerException here. The note keeps a back-reference to this
        // process.
        this.note.setProcess(this);
    }

    /**
     * Returns the variables of this WorkflowProcess.
     */
    public Set<WFSVariableInstance> getVariables() {
        return variables;
    }

    /**
     * Set the variables of this WorkflowProcess.
     */
    @SuppressWarnings("unused")
    private void setVariables(Set<WFSVariableInstance> variables) {
        this.variables = variables;
    }

    @Override
    public void addProtectionKey(ProtectionKey protectionKey) {
        // Protection keys belong to the template, so they cannot be added per process.
        throw new UnsupportedOperationException(this + ", adding protection keys is not permitted");
    }

    @Override
    public Set<ProtectionKey> getProtectionKeys() {
        // Returns the template's own key set, so changes through it affect every process of that
        // template.
        return getProcessDefinition().getProtectionKeys();
    }

    /**
     * WARNING! DO NOT USE THIS METHOD OUTSIDE THE CONTEXT OF THE DATA LAYER. Resets the id of this process and of
     * its root token.
     */
    public void resetId() {
        // The process id and the root token id are both set to 0. The children of the root token
        // keep their ids.
        reset(this);
        reset(this.rootToken);
    }

    /**
     * Returns true if this WorkflowProcess is active.
     */
    public boolean isActive() {
        return active;
    }

    /**
     * Returns the log level
     */
    public LogLevel getLogLevel() {
        // setLogLevel stores the level as a String. A missing or non-String value means ALL. An
        // unknown name makes valueOf throw IllegalArgumentException.
        Object value = getContextInstance().getVariable(LogLevel.LEVEL);
        if (value instanceof String) {
            return LogLevel.valueOf((String) value);
        }
        return LogLevel.ALL;
    }

    /**
     * Sets the log level
     */
    public void setLogLevel(LogLevel logLevel) {
        getContextInstance().setVariable(LogLevel.LEVEL, logLevel.toString());
    }

    /**
     * Deletes this WorkflowProcess.
     *
     * @throws InvalidProcessStateException Thrown if this WorkflowProcess cannot be deleted
     */
    public void delete() {
        // Only CANCELLED, ERROR or COMPLETED root tokens may be deleted. The process is marked
        // inactive before the event so that listeners see it inactive.
        if (!getCanBeDeleted()) {
            throw new InvalidProcessStateException(toString());
        }
        this.active = false;
        fireEvent(WorkflowProcessEventType.DELETED);
    }

    /**
     * Locks this WorkflowProcess.
     */
    public void lock() {
        // The lock is reentrant, so every lock() needs a matching unlock(). unlock() from a thread
        // that does not hold it throws IllegalMonitorStateException.
        lock.lock();
    }

    /**
     * Unlocks this WorkflowProcess.
     */
    public void unlock() {
        lock.unlock();
    }

    /**
     * Returns true if this WorkflowProcess can be deleted.
     */
    public boolean getCanBeDeleted() {
        // Decided by the root token's status, not by this object's status field.
        ProcessStatus status = getRootToken().getStatus();
        if (status == ProcessStatus.CANCELLED ||
            status == ProcessStatus.ERROR ||
            status == ProcessStatus.COMPLETED) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this WorkflowProcess can be paused.
     */
    public boolean getCanBePaused() {
        // Subflows cannot be paused, resumed, cancelled or restarted on their own; only a
        // top-level process can.
        if (hasParent()) {
            return false;
        }
        ProcessStatus status = getRootToken().getStatus();
        ProcessStatus requestedStatus = getRootToken().getRequestedStatus();

        // Also refuses when a pause or cancel has been requested on the root token but not yet
        // applied.
        return status != ProcessStatus.PAUSED &&  requestedStatus != ProcessStatus.PAUSED &&
            status != ProcessStatus.CANCELLED &&  requestedStatus != ProcessStatus.CANCELLED &&
            status != ProcessStatus.ERROR &&
            status != ProcessStatus.COMPLETED ;
    }

    /**
     * Returns true if this WorkflowProcess can be resumed.
     */
    public boolean getCanBeResumed() {
        if (hasParent()) {
            return false;
        }
        if (getRootToken().getStatus() == ProcessStatus.PAUSED) {
            return true;
        }
        return false;
    }

    /**
     * Returns true if this WorkflowProcess can be retried.
     */
    public boolean getCanBeRetried() {
        ProcessStatus status = getRootToken().getStatus();
        // A top-level process in ERROR can be retried. Otherwise, any process, subflows included,
        // can be retried when a non-root token failed while the root is BRANCHED.
        if (status == ProcessStatus.ERROR && !hasParent()) {
            return true;
        }
        boolean failed = false;
        for (CustomToken token : findAllTokens()) {
            failed = failed || (!token.isRoot() && token.getStatus() == ProcessStatus.ERROR && status == ProcessStatus.BRANCHED);
        }
        return failed;
    }

    /**
     * Returns true if this WorkflowProcess can be cancelled.
     */
    public boolean getCanBeCancelled() {
        if (hasParent()) {
            return false;
        }
        ProcessStatus status = getRootToken().getStatus();
        ProcessStatus requestedStatus = getRootToken().getRequestedStatus();
        // Cancelling is still allowed from ERROR and PAUSED.
        if (status == ProcessStatus.CANCELLED || requestedStatus == ProcessStatus.CANCELLED || status ==
                ProcessStatus.COMPLETED) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if this WorkflowProcess can be restarted.
     */
    public boolean getCanBeRestarted() {
        if (hasParent()) {
            return false;
        }
        ProcessStatus status = getRootToken().getStatus();
        if (status != ProcessStatus.COMPLETED && status != ProcessStatus.CANCELLED && status != ProcessStatus.ERROR) {
            return false;
        }
        return true;
    }

    /**
     * Returns true if this WorkflowProcess is a subflow running in the context of a node
     */
    protected boolean hasParent() {
        if (getSuperProcessToken() != null) {
            return true;
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<CustomToken> findAllTokens() {
        List<CustomToken> allTokens = null;
        while (allTokens == null) {
            try {
                // If the token tree changes during the walk, the walk is made again.
                allTokens = super.findAllTokens();
            } catch (ConcurrentModificationException e) {
                LOGGER.warn(rootToken + ", walking the tokens again after " + e.getMessage(), e);
            }
        }
        return allTokens;
    }

    public Collection<CustomToken> findTokens(ProcessStatus status) {
        Collection<CustomToken> tokens = new ArrayList<CustomToken>();
        for (CustomToken token : findAllTokens()) {
            if (status == token.getStatus()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    public boolean hasTokens(ProcessStatus status) {
        return !findTokens(status).isEmpty();
    }

    public Collection<WorkflowProcess> getSubProcessInstances() {
        Collection<WorkflowProcess> subprocesses = new ArrayList<WorkflowProcess>();
        for (CustomToken token : findAllTokens()) {
            WorkflowProcess process = token.getSubProcessInstance();
            if (process != null) {
                // Each token contributes at most one subprocess.
                subprocesses.add(token.getSubProcessInstance());
            }
        }
        return subprocesses;
    }

    public boolean hasSubProcessInstances() {
        return !getSubProcessInstances().isEmpty();
    }

    /**
     * Finds a token by its identifier.
     *
     * @param id Token identifier
     * @return The token.
     * @throws InvalidProcessStateException Thrown if there is no token with this identifier
     */
    public CustomToken findToken(long id) {
        // The root is checked first so it is still found when findAllTokens returns empty.
        if (rootToken.getId() == id) {
            return getRootToken();
        }
        for (CustomToken token : findAllTokens()) {
            if (token.getId() == id) {
                return token;
            }
        }
        throw new InvalidProcessStateException(rootToken + ", no token for id " + id);
    }

    @Override
    public void end() {
        // The root token is ended on every call. The end date, the process-end event and the end
        // log are produced only once, while end is still null.
        rootToken.end();
        if (end == null) {
            // fire the process-end event
            end = new Date();
            processDefinition.fireEvent("process-end", new ExecutionContext(rootToken));
            rootToken.addLog(new ProcessInstanceEndLog());
        }
    }

    /**
     * Adds runtime actions to this WorkflowProcess.
     */
    public void addRuntimeActions() {
        // Does nothing if actions are already present, so repeated calls add no duplicates.
        if (runtimeActions != null && !runtimeActions.isEmpty()) {
            return;
        }
        // The bundle name is the package plus ".event". Each key is an event name and each value a
        // comma-separated list of action class names. For example, "x=A,,B" adds actions A and B
        // for event x, and the empty entry is skipped. Entries are used as is, without trimming.
        ResourceBundle bundle = ResourceBundle.getBundle(this.getClass().getPackage().getName() + ".event");
        Enumeration<String> e = bundle.getKeys();
        while (e.hasMoreElements()) {
            String event = e.nextElement();
            String[] classes = bundle.getString(event).split(",");
            for (String clazz : classes) {
                if (clazz.isEmpty()) {
                    continue;
                }
                Delegation delegate = new Delegation(clazz);
                addRuntimeAction(new RuntimeAction(processDefinition, event, new Action(delegate)));
            }
        }
    }

    private void fireEvent(WorkflowProcessEventType type) {
        // This process is passed as both source and subject of the event.
        DefaultMediator.getInstance().send(new WorkflowProcessEvent(this, this, type));
    }

    @SuppressWarnings("unused")
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // After deserialization, every token is re-pointed at this instance so that tokens and
        // process agree. A process without a root token is left as read.
        stream.defaultReadObject();
        if (rootToken == null) {
            return;
        }
        // Make sure all tokens refer to this process
        for (CustomToken token : findAllTokens()) {
            if (token.getProcessInstance() != this) {
                token.setProcessInstance(this);
            }
        }
    }

    private void reset(Object object) {
        try {
            // Looks up "id" on the immediate superclass of the runtime class. An object whose
            // direct superclass does not declare "id" ends in a RuntimeException.
            Field field = object.getClass().getSuperclass().getDeclaredField("id");
            field.setAccessible(true);
            field.set(object, 0);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // Shows this object's status field, which may differ from the root token's status.
        return "[" + getId() + "] "  + status;
    }

}
