/*
 * Stands in for a jBPM Node while holding only three values copied from a real node when it is
 * built: its id, its name and its toString text. Those three getters return the stored copies, and
 * every other method declared here throws a RuntimeException with the same message instead of
 * touching transitions, events, actions, parents or the process definition. A caller can read
 * identity from the proxy, but any attempt to navigate or run the graph through a method declared
 * here fails at once.
 */
package com.sysavio.workflow.core.proxy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.jpdl.xml.JpdlXmlReader;

public class NodeProxy extends Node {

    private static final long serialVersionUID = 3098527216175100940L;

    /**
     * Snapshot taken once in the constructor; later changes to the source node's id are not seen
     * here.
     */
    private final long nodeId;
    private final String nodeName;
    /**
     * The source node's toString result, kept so printing the proxy gives the same text without
     * calling the real node.
     */
    private final String nodeString;

    /**
     * Reads all three values eagerly, so node must be non-null (null fails with
     * NullPointerException on getId), and no reference to node is kept afterwards.
     */
    public NodeProxy(final Node node) {
        nodeId = node.getId();
        nodeName = node.getName();
        nodeString = node.toString();
    }

    @Override
    public long getId() {
        return nodeId;
    }

    @Override
    public String getName() {
        return nodeName;
    }

    @Override
    public String toString() {
        return nodeString;
    }

    /**
     * Transition queries are refused: this and the leaving-transition methods below throw instead
     * of returning an empty list, map or null.
     */
    @Override
    public List getLeavingTransitions() {
        throw new RuntimeException("Operation not permitted");
    }

    public Map getLeavingTransitionsMap() {
        throw new RuntimeException("Operation not permitted");
    }

    public Transition addLeavingTransition(final Transition leavingTransition) {
        throw new RuntimeException("Operation not permitted");
    }

    public void removeLeavingTransition(final Transition leavingTransition) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public boolean hasLeavingTransition(final String transitionName) {
        throw new RuntimeException("Operation not permitted");
    }

    public Transition getLeavingTransition(final String name) {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean hasNoLeavingTransitions() {
        throw new RuntimeException("Operation not permitted");
    }

    public String generateNextLeavingTransitionName() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public Transition getDefaultLeavingTransition() {
        throw new RuntimeException("Operation not permitted");
    }

    public void reorderLeavingTransition(final int fromIndex, final int toIndex) {
        throw new RuntimeException("Operation not permitted");
    }

    public List getLeavingTransitionsList() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Arriving transitions are refused the same way, for reading as well as for adding and
     * removing.
     */
    @Override
    public Set getArrivingTransitions() {
        throw new RuntimeException("Operation not permitted");
    }

    public Transition addArrivingTransition(final Transition arrivingTransition) {
        throw new RuntimeException("Operation not permitted");
    }

    public void removeArrivingTransition(final Transition arrivingTransition) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Execution entry points throw, so a token can never enter, execute or leave through a proxy;
     * the real node is needed for that.
     */
    @Override
    public void enter(final ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void execute(final ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public void leave(final ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Both leave overloads throw too, whether a transition is given by name or by object.
     */
    public void leave(final ExecutionContext executionContext, final String transitionName) {
        throw new RuntimeException("Operation not permitted");
    }

    public void leave(final ExecutionContext executionContext, final Transition transition) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Only the plain name is stored; the qualified form is refused, as is getSuperState below.
     */
    public String getFullyQualifiedName() {
        throw new RuntimeException("Operation not permitted");
    }

    @Override
    public SuperState getSuperState() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Action and async settings can be neither read nor changed on the proxy.
     */
    public Action getAction() {
        throw new RuntimeException("Operation not permitted");
    }

    public void setAction(final Action action) {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean isAsync() {
        throw new RuntimeException("Operation not permitted");
    }

    public void setAsync(final boolean isAsync) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Fails with a RuntimeException rather than the declared DelegationException, so callers
     * catching only DelegationException will see it propagate.
     */
    @Override
    public void raiseException(final Throwable exception, final ExecutionContext executionContext) throws DelegationException {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Reading from and writing to jPDL XML are refused, so a proxy cannot be built from or saved
     * into a process document.
     */
    public void read(final Element nodeElement, final JpdlXmlReader jpdlXmlReader) {
        throw new RuntimeException("Operation not permitted");
    }

    public void write(final Element nodeElement) {
        throw new RuntimeException("Operation not permitted");
    }

    public String[] getSupportedEventTypes() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * A proxy cannot be attached to a process definition; getProcessDefinition at the end throws
     * as well instead of returning null.
     */
    @Override
    public void setProcessDefinition(final ProcessDefinition processDefinition) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Parent navigation is refused here and in getParents and getParentChain below.
     */
    @Override
    public GraphElement getParent() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Every event method declared here throws, whether it reads, adds, removes or checks for an
     * event.
     */
    public Map<?, ?> getEvents() {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean hasEvents() {
        throw new RuntimeException("Operation not permitted");
    }

    public Event getEvent(final String eventType) {
        throw new RuntimeException("Operation not permitted");
    }

    public boolean hasEvent(final String eventType) {
        throw new RuntimeException("Operation not permitted");
    }

    public Event addEvent(final Event event) {
        throw new RuntimeException("Operation not permitted");
    }

    public Event removeEvent(final Event event) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Exception handlers can be neither listed, added, removed nor reordered.
     */
    public List<?> getExceptionHandlers() {
        throw new RuntimeException("Operation not permitted");
    }

    public ExceptionHandler addExceptionHandler(final ExceptionHandler exceptionHandler) {
        throw new RuntimeException("Operation not permitted");
    }

    public void removeExceptionHandler(final ExceptionHandler exceptionHandler) {
        throw new RuntimeException("Operation not permitted");
    }

    public void reorderExceptionHandler(final int fromIndex, final int toIndex) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Firing an event throws, so code that fires events on a node fails when that node is a proxy.
     */
    public void fireEvent(final String eventType, final ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    public void fireAndPropagateEvent(final String eventType, final ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Running an action against the proxy is refused like every other graph operation.
     */
    public void executeAction(final Action action, final ExecutionContext executionContext) {
        throw new RuntimeException("Operation not permitted");
    }

    public List<?> getParents() {
        throw new RuntimeException("Operation not permitted");
    }

    public List<?> getParentChain() {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * The name is fixed at construction; setName throws instead of changing the stored copy that
     * getName returns.
     */
    public void setName(final String name) {
        throw new RuntimeException("Operation not permitted");
    }

    /**
     * Throws instead of returning the owning definition, which the proxy never records.
     */
    @Override
    public ProcessDefinition getProcessDefinition() {
        throw new RuntimeException("Operation not permitted");
    }

}
