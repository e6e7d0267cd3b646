/*
 * Wraps a WorkflowTemplate in a read-only snapshot. The constructor copies the template's id,
 * version, name and toString text, plus a new set of ProtectionKey copies that carry only id and
 * name. getId, getName, getVersion, getProtectionKeys and toString return those captured values.
 * Every other method declared here throws RuntimeException("Operation not permitted"), so nothing
 * that needs the process graph, events, actions or module definitions can be reached through a
 * proxy. Changes made to the source template after construction are not seen by the proxy.
 */
package com.sysavio.workflow.core.proxy;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.Selector;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.dom4j.Element;
import org.jbpm.context.def.ContextDefinition;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.node.StartState;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;

/**
 * Because it extends WorkflowTemplate, a proxy can be passed wherever a template is expected. Any
 * code path that calls beyond the five value getters fails at run time, not at compile time,
 * because the thrown RuntimeException is unchecked.
 */
public class WorkflowTemplateProxy extends WorkflowTemplate {

    /**
     * A fixed serial version keeps serialized proxies readable after recompilation, as long as the
     * serialized fields stay compatible.
     */
    private static final long serialVersionUID = 7650739407473163648L;

    /**
     * Captured once from the source's getId(); being final, it never changes afterwards.
     */
    private final long templateId;
    
    private final String templateName;
    
    private final int templateVersion;
    
    /**
     * Holds either the immutable empty set or a HashSet of freshly built ProtectionKey copies; it
     * is never null.
     */
    private final Set<ProtectionKey> protectionKeys;
    
    /**
     * Holds the source's toString() result at construction time, so the proxy prints the same text
     * even if the source's state later changes.
     */
    private final String templateString;
    
    /**
     * wt must be non-null, since its getters are called right away. Every value is read eagerly
     * here, so the proxy keeps no reference to wt afterwards.
     */
    public WorkflowTemplateProxy(WorkflowTemplate wt) {
        templateId = wt.getId();
        templateVersion = wt.getVersion();
        templateName = wt.getName();
        templateString = wt.toString();
        if (wt.getProtectionKeys() == null) {
            // A null key set on the source becomes an empty set, so callers of getProtectionKeys
            // never have to test for null. This set is Collections.emptySet(), so adding to it
            // throws UnsupportedOperationException.
            protectionKeys = Collections.emptySet();
        } else {
            // make the copies of ProtectionKey
            Set<ProtectionKey> protectionKeysCopy = new HashSet<ProtectionKey>();
            // Each key is rebuilt from its id and name only, and no other ProtectionKey property
            // is carried over. Whether two copies collapse into one entry in the HashSet depends
            // on ProtectionKey's equals and hashCode.
            for (ProtectionKey protectionKey : wt.getProtectionKeys()) {
                ProtectionKey protectionKeyCopy = new ProtectionKey();
                protectionKeyCopy.setId(protectionKey.getId());
                protectionKeyCopy.setName(protectionKey.getName());
                protectionKeysCopy.add(protectionKeyCopy);
            }
            protectionKeys = protectionKeysCopy;
        }
    }

    /**
     * Returns the id captured in the constructor, not the source's current value.
     */
    @Override
    public long getId() {
        return templateId;
    }

    @Override
    public String getName() {
        return templateName;
    }

    @Override
    public int getVersion() {
        return templateVersion;
    }

    /**
     * Returns the same set object on every call, not a new copy per call.
     */
    @Override
    public Set<ProtectionKey> getProtectionKeys() {
        return protectionKeys;
    }
    
    /** 
     * Returns the string produced by the original WorkflowTemplate when this proxy was created.
     */
    @Override
    public String toString() {
        return templateString;
    }
    
    /*
     * The following methods are not supported by this proxy and throw a runtime exception.
     */

    @Override
    public Date getCreateDate() {
        // The creation date is not captured in the snapshot, so it cannot be answered here.
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * The key set is fixed at construction, so this replacement path is rejected; addProtectionKey
     * below is rejected the same way.
     */
    @Override
    public void setProtectionKeys(Set<ProtectionKey> protectionKeys) {
        throw new RuntimeException("Operation not permitted");
    }
    
    @Override
    public void addProtectionKey(ProtectionKey protectionKey) {
        throw new RuntimeException("Operation not permitted");
    }
    
    @Override
    public ModuleDefinition addDefinition(ModuleDefinition moduleDefinition) {
        throw new RuntimeException("Operation not permitted");
    }
    
    @Override
    public String getFullName() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Start task variables come from the process graph, which the proxy does not hold.
     */
    @Override
    public Collection<TaskVariable> getStartTaskVariables() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * No nodes are captured, so both traversals fail before the visitor is called even once.
     */
    @Override
    public void depthFirstTraversal(NodeVisitor visitor) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void breadthFirstTraversal(NodeVisitor visitor) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public Queue<Node> getRoots() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public Set<Selector> getSelectorKeys() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void addSelectorKey(Selector selectorKey) {
        throw new RuntimeException("Operation not permitted");
    }
 
    @Override
    public void removeSelectorKey(Selector selectorKey) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void removeSelectorKeys() {
        throw new RuntimeException("Operation not permitted");
    }
    
    /**
     * Exception handling during execution needs the full definition, so a proxy cannot take part
     * in a running process.
     */
    @Override
    public void raiseException(Throwable exception,
            ExecutionContext executionContext) throws DelegationException {
        throw new RuntimeException("Operation not permitted");
    }
    
    /**
     * Reading from and writing to a jPDL XML element are both unavailable, so a proxy can be
     * neither loaded nor serialized as process XML.
     */
    @Override
    public void read(Element root, JpdlXmlReader jpdlReader) {
        throw new RuntimeException("Operation not permitted");        
    }
    
    @Override
    public void write(Element root) {
        throw new RuntimeException("Operation not permitted");                
    }
    
    @Override
    public Collection<String> getAnnotations() {
        throw new RuntimeException("Operation not permitted");                
    }

    @Override
    public Collection<String> getAnnotations(String moduleElementName) {
        throw new RuntimeException("Operation not permitted");                
    }
    
    @Override
    public List<Node> getNodes() {
        throw new RuntimeException("Operation not permitted");                
    }

    public String[] getSupportedEventTypes() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * A process cannot be started from a proxy; the caller must hold the full WorkflowTemplate for
     * that.
     */
    public ProcessInstance createProcessInstance() {
        throw new RuntimeException("Operation not permitted");
    }

    public void setProcessDefinition(ProcessDefinition processDefinition) {
        throw new RuntimeException("Operation not permitted");
    }

    public Map getNodesMap() {
        throw new RuntimeException("Operation not permitted");
    }

    public Node getNode(String name) {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean hasNode(String name) {
        throw new RuntimeException("Operation not permitted");
    }

    public Node addNode(Node node) {
        throw new RuntimeException("Operation not permitted");
    }

    public Node removeNode(Node node) {
        throw new RuntimeException("Operation not permitted");
    }

    public void reorderNode(int fromIndex, int toIndex) {
        throw new RuntimeException("Operation not permitted");
    }

    public String generateNodeName() {
        throw new RuntimeException("Operation not permitted");
    }

    public Node findNode(String hierarchicalName) {
        throw new RuntimeException("Operation not permitted");
    }

    public void setStartState(StartState startState) {
        throw new RuntimeException("Operation not permitted");
    }

    public GraphElement getParent() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public Action addAction(Action action) {
        throw new RuntimeException("Operation not permitted");
    }

    public void removeAction(Action action) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public Action getAction(String eventType) {
        throw new RuntimeException("Operation not permitted");
    }

    public Map<?, ?> getActions() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public boolean hasActions() {
        throw new RuntimeException("Operation not permitted");
    }
    
    public Object createInstance() {
        throw new RuntimeException("Operation not permitted");
    }

    public ModuleDefinition removeDefinition(ModuleDefinition definition) {
        throw new RuntimeException("Operation not permitted");
    }

    public ModuleDefinition getDefinition(Class clazz) {
        throw new RuntimeException("Operation not permitted");
    }

    public ContextDefinition getContextDefinition() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public FileDefinition getFileDefinition() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public TaskMgmtDefinition getTaskMgmtDefinition() {
        throw new RuntimeException("Operation not permitted");
    }

    public Map<?, ?> getDefinitions() {
        throw new RuntimeException("Operation not permitted");
    }

    public void setDefinitions(Map definitions) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * The version is a final field captured at construction, so setting it is refused rather than
     * silently ignored.
     */
    public void setVersion(int version) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public Node getStartState() {
        throw new RuntimeException("Operation not permitted");
    }

    public void setStartState(Node startState){
        throw new RuntimeException("Operation not permitted");
    }

    public boolean isTerminationImplicit() {
        throw new RuntimeException("Operation not permitted");
    }

    public void setTerminationImplicit(boolean isTerminationImplicit) {
        throw new RuntimeException("Operation not permitted");
    }

    public Map<?, ?> getEvents() {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean hasEvents() {
        throw new RuntimeException("Operation not permitted");
    }

    public Event getEvent(String eventType) {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean hasEvent(String eventType) {
        throw new RuntimeException("Operation not permitted");
    }

    public Event addEvent(Event event) {
        throw new RuntimeException("Operation not permitted");
    }

    public Event removeEvent(Event event) {
        throw new RuntimeException("Operation not permitted");
    }

    public List<?> getExceptionHandlers() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public ExceptionHandler addExceptionHandler(ExceptionHandler exceptionHandler) {
        throw new RuntimeException("Operation not permitted");
    }

    public void removeExceptionHandler(ExceptionHandler exceptionHandler) {
        throw new RuntimeException("Operation not permitted");
    }
    
    public void reorderExceptionHandler(int fromIndex, int toIndex) {
        throw new RuntimeException("Operation not permitted");
    }
    
    /**
     * Event firing and action execution are refused, so a proxy never runs workflow logic.
     */
    @Override
    public void fireEvent(String eventType, ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    public void fireAndPropagateEvent(String eventType,
            ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    public void executeAction(Action action, ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }    
    
    public List<?> getParents() {
        throw new RuntimeException("Operation not permitted");
    }

    public List<?> getParentChain() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * The name is final and captured from the source, so renaming is refused.
     */
    public void setName(String name) {
        throw new RuntimeException("Operation not permitted");
    }

    public ProcessDefinition getProcessDefinition() {
        throw new RuntimeException("Operation not permitted");
    }
}
