/*
 * Extends the jBPM process definition with protection keys, selector keys, identity by numeric id,
 * and annotations taken from the XML description. It also adds several graph traversals over its
 * nodes. The traversals share a pattern: they start from the start state or from getRoots, keep a
 * map of nodes already reached, and treat a node inside a NodeGroup as its enclosing group. Fork
 * branches are walked depth-first, and any Join reached is pushed to the front of the work queue.
 * getAllNodes runs two traversals and caches the nodes by id in parsedNodes; getNode,
 * getSubProcessRefers, hasSubProcess and findDuplicatedNodeNames all read through that cache.
 * Annotations are parsed in read, stored as process-level GraphElementAnnotation actions, and
 * filtered in getAnnotations.
 */
package com.sysavio.workflow.core;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.sysavio.workflow.auth.domain.IProtectionKeyAware;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.graph.DefaultExceptionHandler;
import com.sysavio.workflow.core.graph.ExtendedTransition;
import com.sysavio.workflow.core.graph.Graph;
import com.sysavio.workflow.core.graph.IAnnotatedElement;
import com.sysavio.workflow.core.graph.Loop;
import com.sysavio.workflow.core.graph.NodeVisitor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.jbpm.context.def.VariableAccess;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.Fork;
import org.jbpm.graph.node.Join;
import org.jbpm.graph.node.ProcessState;
import org.jbpm.graph.node.StartState;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.jpdl.xml.Parsable;
import org.jbpm.module.def.ModuleDefinition;
import org.jbpm.taskmgmt.def.Task;

/**
 * Workflow template definition. Extends core {@link ProcessDefinition} in order to
 * add new functionality (authorisation, searching features, etc) without modifying of
 * jbpm codebase.
 */

public class WorkflowTemplate extends ProcessDefinition implements Graph, IProtectionKeyAware, IAnnotatedElement, Parsable {

    /**
     * Separator between name and version of template.
     */
    public static final String NAME_SEPARATOR = " - v";
    private static final long serialVersionUID = 5496751233335662922L;

    /**
     * Zero until setId is called; isNew treats zero or negative as unsaved, and equals, hashCode
     * and toString are all derived from this value.
     */
    private volatile long id;

    // use set to avoid duplicated entires
    private Set<ProtectionKey> protectionKeys = new HashSet<ProtectionKey>();

    /**
     * key/value pairs
     */
    private Set<Selector> selectorKeys = new HashSet<Selector>();

    private Date createDate;

    /**
     * Used escaped in the regex in read and literally in the prefix match of
     * getAnnotations(String), so both must agree on the same marker.
     */
    private static final String ANNOTATION_PREFIX = "@";

    /**
     * Not serialized; a newly constructed template starts active until setActive changes it.
     */
    private transient boolean isActive = true;

    /**
     * Node id to node cache filled by getAllNodes; because it is transient it may be null after
     * deserialization, which getAllNodes handles by creating a new map.
     */
    private transient volatile Map<Long, Node> parsedNodes = new ConcurrentHashMap<Long, Node>();

    /**
     * Default constructor.
     */
    public WorkflowTemplate() {
        super();
    }

    /**
     * Constructs default process definition for provided definition name.
     *
     * @param definitionName Definition name.
     */
    public WorkflowTemplate(String definitionName) {
        super(definitionName);
        this.parsedNodes = new ConcurrentHashMap<Long, Node>();
    }

    public void setId(long id) {
        this.id = id;
    }

    @Override
    public long getId() {
        return this.id;
    }

    public Date getCreateDate() {
        return createDate;
    }

    @Override
    public Set<ProtectionKey> getProtectionKeys() {
        return protectionKeys;
    }

    public void setProtectionKeys(Set<ProtectionKey> protectionKeys) {
        this.protectionKeys = protectionKeys;
    }

    @Override
    public void addProtectionKey(ProtectionKey protectionKey) {
        protectionKeys.add(protectionKey);
    }

    @Override
    public ModuleDefinition addDefinition(ModuleDefinition moduleDefinition) {
        // name each module definition after its class
        try {
            // ModuleDefinition's name field is set by reflection to the module's fully qualified
            // class name, so every module of the same class gets the same name; a missing or
            // inaccessible field becomes an unchecked RuntimeException.
            Field field = ModuleDefinition.class.getDeclaredField("name");
            field.setAccessible(true);
            field.set(moduleDefinition, moduleDefinition.getClass().getName());
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return super.addDefinition(moduleDefinition);
    }

    @Override
    public List<Node> getNodes() {
        return super.getNodes();
    }

    public FileDefinition getFileDefinition() {
        // A new ExtendedFileDefinition is created and bound to this template on every call;
        // nothing is cached.
        FileDefinition definition = new ExtendedFileDefinition();
        definition.setProcessDefinition(this);
        return definition;
    }

    /**
     * Getting a full name of workflow template.
     *
     * @return Full name.
     */
    public String getFullName() {
        // For name "Order" and version 3 this gives "Order - v3".
        return name + NAME_SEPARATOR + version;
    }

    /**
     * Checks whether automatic task nodes are associated with messages.
     *
     * @return Returns {@code true} if any automatic task node is associated with a message.
     */
    public boolean hasAsyncMessages() {
        return hasAsyncMessages(this);
    }

    /**
     * Recurses into every nested NodeCollection and stops at the first AutomaticTaskNode whose
     * message is non-null; a child that is itself a collection is only searched, never checked as
     * a task node.
     */
    private boolean hasAsyncMessages(NodeCollection parent) {
        for (Object child : parent.getNodes()) {
            if (child instanceof NodeCollection) {
                if (hasAsyncMessages((NodeCollection) child)) {
                    return true;
                }
                continue;
            }

            if (child instanceof AutomaticTaskNode) {
                AutomaticTaskNode tasknode = AutomaticTaskNode.class.cast(child);
                if (tasknode.getMessage() != null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the process definition start task data.
     *
     * @return Start task variables, never null.
     */
    public Collection<TaskVariable> getStartTaskVariables() {
        // With no start task, or a start task without a controller, an immutable empty list is
        // returned instead of null.
        Task task = getTaskMgmtDefinition().getStartTask();
        if (task == null || task.getTaskController() == null) {
            return Collections.emptyList();
        }
        return task.getTaskController().getVariableAccesses();
    }

    /**
     * Get start task variables as list, all required variables are first in list.
     *
     * @return List of start task variables never null.
     */
    public List<TaskVariable> getSortedStartTaskVariables() {
        List<TaskVariable> variables = Lists.newArrayList(getStartTaskVariables());
        // Booleans sort false before true, so reversing puts required variables first; List.sort
        // is stable, so [a optional, b required, c optional] becomes [b, a, c].
        variables.sort(Comparator.comparing(VariableAccess::isRequired).reversed());
        return variables;
    }

    /**
     * Validation runs over all variables before any initial value is written, so one bad value
     * throws TypeConversionException and leaves every variable unchanged. A variable with no entry
     * or a null value gets a null initial value.
     */
    public void setStartTaskVariables(Map<String, Object> parameters) throws TypeConversionException {
        // verify if value has valid type
        checkValues(parameters);

        for (TaskVariable variable : getStartTaskVariables()) {
            Object value = parameters.get(variable.getVariableName());
            variable.setInitialValue(Objects.toString(value, null));
        }
    }

    /**
     * True only when both the name and the datatype match; type must be non-null because equals is
     * called on it.
     */
    public boolean hasStartVariable(String variableName, Datatype type) {
        for (TaskVariable variable : getStartTaskVariables()) {
            if (variable.getVariableName().equals(variableName) && type.equals(variable.getDatatype())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void depthFirstTraversal(NodeVisitor visitor) {
        // One traversed map is shared across all roots, so a node reachable from two roots is
        // visited only once.
        Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();
        Queue<Node> roots = getRoots();

        for (Node root : roots) {
            depthFirstTraversal(root, traversed, visitor);
        }
    }

    private void depthFirstTraversal(final Node node, final Map<Node, Boolean> traversed, final NodeVisitor visitor) {
        // Marking before recursing is what stops cycles from recursing forever.
        traversed.put(node, true);

        // A Loop node is never passed to the visitor; its body is walked from first(), then the
        // loop's own leaving transitions are followed.
        if (!(node instanceof Loop)) {
            visitor.visit(node);
        }
        else {
            Node first = Loop.class.cast(node).first();
            depthFirstTraversal(first, traversed, visitor);
        }

        Collection<Transition> transitions = node.getLeavingTransitions();
        if (transitions == null) {
            return;
        }

        for (Transition t : transitions) {
            Node destination = t.getTo();
            if (destination == null) {
                continue;
            }
            // A transition into a node inside a NodeGroup is redirected to the group, so the group
            // is walked as one unit.
            if (destination.getSuperState() instanceof NodeGroup) {
                destination = destination.getSuperState();
            }
            Boolean visited = traversed.get(destination);
            if (!Boolean.TRUE.equals(visited)) {
                depthFirstTraversal(destination, traversed, visitor);
            }
        }
    }

    /**
     * Starts from every root. Each dequeued node is visited; a Fork has its branches walked
     * depth-first, a Loop has its body walked and its default exit queued, and a SuperState has
     * its children visited before its own transitions are followed.
     */
    public void greedyBreadthFirstTraversal(NodeVisitor visitor) {
        List<Node> queue = new LinkedList<Node>();
        Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();

        Queue<Node> roots = getRoots();
        for (Node root : roots) {
            queue.add(root);
        }

        while (!queue.isEmpty()) {
            Node node = queue.remove(0);
            traversed.put(node, true);
            visitor.visit(node);

            if (node instanceof Fork) {
                // greedyDepthFirstTraversal visits the Fork again, so visitors see it twice; the
                // visitors in this class collect into maps or sets, so the repeat collapses.
                greedyDepthFirstTraversal(node, queue, traversed, visitor);
                continue;
            }

            if (node instanceof Loop) {
                Node first = Loop.class.cast(node).first();
                greedyDepthFirstTraversal(first, queue, traversed, visitor);

                Node destination = node.getDefaultLeavingTransition().getTo();
                if (destination != null && destination.getSuperState() instanceof NodeGroup) {
                    destination = destination.getSuperState();
                }
                // The loop exit is marked before it is queued so a later transition does not
                // enqueue it a second time.
                traversed.put(destination, true);
                queue.add(destination);
                continue;
            }

            if (node instanceof SuperState) {
                // No continue follows, so after its children are visited the super state's own
                // leaving transitions are processed below.
                iterateSuperState(node, queue, traversed, visitor);
            }

            Collection<Transition> transitions = node.getLeavingTransitions();
            if (transitions == null) {
                continue;
            }

            for (Transition transition : transitions) {
                Node destination = transition.getTo();
                if (destination == null) {
                    continue;
                }
                if (destination.getSuperState() instanceof NodeGroup) {
                    destination = destination.getSuperState();
                }
                Boolean visited = traversed.get(destination);
                if (!Boolean.TRUE.equals(visited)) {
                    // Marking on enqueue rather than on dequeue keeps a node that is reachable by
                    // several transitions out of the queue more than once.
                    traversed.put(destination, true);
                    queue.add(destination);
                }
            }
        }
    }

    /**
     * SuperState is container of group of nodes.
     */
    private void iterateSuperState(Node node, List<Node> queue, Map<Node, Boolean> traversed, NodeVisitor visitor) {
        // Each direct child is visited but not marked as traversed, and only Loop children have
        // their transitions explored, by walking their bodies depth-first.
        SuperState superState = SuperState.class.cast(node);
        for (Object child : superState.getNodes()) {
            visitor.visit((Node) child);

            if (child instanceof Loop) {
                Node first = Loop.class.cast(child).first();
                greedyDepthFirstTraversal(first, queue, traversed, visitor);
            }
        }
    }

    /**
     * Used for Fork branches and loop bodies. Walking stops at a Join, which is inserted at the
     * front of the queue once and left unmarked, so the outer loop processes it next. Example:
     * fork F with branches A and B both leading to join J visits F, A, puts J at the front, visits
     * B, finds J already queued, and then J is dequeued.
     */
    private void greedyDepthFirstTraversal(final Node node, final List<Node> queue, final Map<Node, Boolean> traversed, final NodeVisitor visitor) {
        if (node == null) {
            return;
        }

        Node vistedNode = node;

        if (node instanceof SuperState) {
            iterateSuperState(node, queue, traversed, visitor);
        }

        // The loop node itself is skipped; after its body, walking continues from the loop's
        // default exit, redirected to a NodeGroup if needed.
        if (vistedNode instanceof Loop) {
            Node first = Loop.class.cast(node).first();
            greedyDepthFirstTraversal(first, queue, traversed, visitor);
            vistedNode = vistedNode.getDefaultLeavingTransition().getTo();
            if (vistedNode != null && vistedNode.getSuperState() instanceof NodeGroup) {
                vistedNode = vistedNode.getSuperState();
            }
        }

        if (vistedNode instanceof Join) {
            if (!queue.contains(vistedNode)) {
                queue.add(0, vistedNode);
            }
            return;
        }

        traversed.put(vistedNode, true);
        visitor.visit(vistedNode);

        Collection<Transition> transitions = vistedNode.getLeavingTransitions();
        if (transitions == null) {
            return;
        }

        for (Transition t : transitions) {
            Node destination = t.getTo();
            if (destination != null && destination.getSuperState() instanceof NodeGroup) {
                destination = destination.getSuperState();
            }
            Boolean visited = traversed.get(destination);
            if (!Boolean.TRUE.equals(visited)) {
                greedyDepthFirstTraversal(destination, queue, traversed, visitor);
            }
        }
    }

    @Override
    public void breadthFirstTraversal(NodeVisitor visitor) {
        List<Node> queue = new LinkedList<Node>();
        Map<Node, Boolean> traversed = new HashMap<Node, Boolean>();

        Node root = getStartState();

        traversed.put(root, true);
        queue.add(root);

        while (!queue.isEmpty()) {
            Node node = queue.remove(0);
            if (node instanceof Fork) {
                depthFirstTraversal2(node, queue, traversed, visitor);
                continue;
            }

            if (node instanceof Loop) {
                Node first = Loop.class.cast(node).first();
                depthFirstTraversal2(first, queue, traversed, visitor);

                Node destination = node.getDefaultLeavingTransition().getTo();
                if (destination.getSuperState() instanceof NodeGroup) {
                    destination = destination.getSuperState();
                }
                traversed.put(destination, true);
                queue.add(destination);
                continue;
            }

            visitor.visit(node);

            Collection<Transition> transitions = node.getLeavingTransitions();
            if (transitions == null) {
                continue;
            }

            for (Transition transition : transitions) {
                Node destination = transition.getTo();
                if (destination.getSuperState() instanceof NodeGroup) {
                    destination = destination.getSuperState();
                }
                Boolean visited = traversed.get(destination);
                if (!Boolean.TRUE.equals(visited)) {
                    traversed.put(destination, true);
                    queue.add(destination);
                }
            }
        }
    }

    /**
     * Same walk as greedyDepthFirstTraversal, but without super state expansion and without the
     * null checks on node and destination.
     */
    private void depthFirstTraversal2(Node node, final List<Node> queue, final Map<Node, Boolean> traversed, final NodeVisitor visitor) {
        if (node instanceof Loop) {
            Node first = Loop.class.cast(node).first();
            depthFirstTraversal2(first, queue, traversed, visitor);
            node = node.getDefaultLeavingTransition().getTo();

            if (node.getSuperState() instanceof NodeGroup) {
                node = node.getSuperState();
            }
        }

        if (node instanceof Join) {
            if (!queue.contains(node)) {
                queue.add(0, node);
            }
            return;
        }

        traversed.put(node, true);
        visitor.visit(node);

        Collection<Transition> transitions = node.getLeavingTransitions();

        if (transitions == null) {
            return;
        }

        for (Transition t : transitions) {
            Node destination = t.getTo();

            if (destination.getSuperState() instanceof NodeGroup) {
                destination = destination.getSuperState();
            }

            Boolean visited = traversed.get(destination);
            if (!Boolean.TRUE.equals(visited)) {
                depthFirstTraversal2(destination, queue, traversed, visitor);
            }
        }
    }

    @Override
    public Queue<Node> getRoots() {
        Queue<Node> roots = new LinkedList<Node>();

        if (getStartState() == null || nodes == null) {
            return roots;
        }

        roots.add(getStartState());

        for (Node node : (List<Node>) nodes) {
            if (node instanceof StartState) {
                continue;
            }

            Collection<Transition> transitions = node.getArrivingTransitions();
            if (transitions != null && !transitions.isEmpty()) {
                continue;
            }
            roots.add(node);
        }

        return roots;
    }

    public Set<Selector> getSelectorKeys() {
        return selectorKeys;
    }

    public void addSelectorKey(Selector selector) {
        // The back-reference to this template is set before the selector is stored.
        selector.setTemplate(this);
        selectorKeys.add(selector);
    }

    public void removeSelectorKey(Selector selector) {
        selectorKeys.remove(selector);
    }

    public void removeSelectorKeys() {
        selectorKeys.clear();
    }

    public void raiseException(Throwable exception, ExecutionContext executionContext) throws DelegationException {
        ExceptionHandler exceptionHandler;

        // A DefaultExceptionHandler is installed whenever none exist, so lookup always has a
        // candidate. If no handler matches, the exception is rethrown as a DelegationException.
        if (exceptionHandlers == null || exceptionHandlers.isEmpty()) {
            // The installed handler stays in the list, so later calls find it again.
            addExceptionHandler(new DefaultExceptionHandler());
        }

        try {
            exceptionHandler = this.findExceptionHandler(exception);
            if (exceptionHandler != null) {
                // The exception is placed on the context before the handler runs so the handler
                // can read it.
                executionContext.setException(exception);
                exceptionHandler.handleException(this, executionContext);
                return;
            }
        }
        catch (Throwable t) {
            // Anything thrown by the lookup or the handler, errors included, becomes the cause
            // instead of the original exception.
            throw new DelegationException(t, executionContext);
        }
        throw new DelegationException(exception, executionContext);
    }

    /**
     * Reads annotations from the description element and ignores a template without one.
     */
    public void read(Element root, JpdlXmlReader jpdlReader) {
        Element e = root.element("description");
        if (e == null) {
            return;
        }

        // Because .* is greedy and does not cross a newline, one line like "@a(1) note @b(2)"
        // yields the single match "@a(1) note @b(2)"; only annotations on separate lines are
        // stored separately.
        Matcher m = Pattern.compile("\\" + ANNOTATION_PREFIX + ".*\\(.*\\)").matcher(e.getText());
        while (m.find()) {
            addAnnotation(m.group().trim());
        }
    }

    /**
     * Annotations are not written back to XML; they exist only as actions after read.
     */
    public void write(Element element) {
        // nothing to do
    }

    /**
     * Returns element annotations like <code>@derive(estimateddays=13)</code>.
     * <p>
     * When annotation type is empty returns set of all annotations.
     * @return Returns template annotations
     */
    @Override
    public Collection<String> getAnnotations() {
        // Only process-level actions that are GraphElementAnnotation instances are collected; a
        // template with no actions gives an empty list.
        Collection<String> annotations = new ArrayList<String>();
        if (!hasActions()) {
            return annotations;
        }

        for (Action action : (Collection<Action>) actions.values()) {
            if (action instanceof GraphElementAnnotation) {
                String type = GraphElementAnnotation.class.cast(action).getAnnotation();
                annotations.add(type);
            }
        }

        return annotations;
    }

    @Override
    public Collection<String> getAnnotations(String annotationType) {
        Collection<String> annotations = new ArrayList<String>();
        if (!hasActions()) {
            return annotations;
        }

        for (Action action : (Collection<Action>) actions.values()) {
            if (action instanceof GraphElementAnnotation) {
                String type = GraphElementAnnotation.class.cast(action).getAnnotation();
                // The "(" right after the type name keeps the match exact: "derive" matches
                // "@derive(estimateddays=13)" but not "@derived(x=1)".
                if (type.startsWith(ANNOTATION_PREFIX + annotationType + "(")) {
                    annotations.add(type);
                }
            }
        }

        return annotations;
    }

    protected void addAnnotation(String annotation) {
        this.addAction(new GraphElementAnnotation(annotation));
    }

    /**
     * Verify if values match to expected type in template.
     * <p>
     * For example value <code>1.20</code> Typed as float must passed validation verification,
     * but typed as Integer not.
     */
    protected void checkValues(final Map<String, Object> parameters) throws TypeConversionException {
        // Null, empty and whitespace values are skipped. The converter is called only for its
        // TypeConversionException, and its result is discarded, so nothing is changed here.
        for (TaskVariable variable : getStartTaskVariables()) {
            Object value = parameters.get(variable.getVariableName());

            if (StringUtils.isNotBlank(Objects.toString(value, ""))) {
                DatatypeConverter.convert(value, variable.getMappedName(), variable.getDatatype());
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, matching hashCode; templates with the same id are equal,
        // including two unsaved ones that both have id 0.
        if (o instanceof WorkflowTemplate) {
            return getId() == WorkflowTemplate.class.cast(o).getId();
        }
        return false;
    }

    /**
     * Get all nodes of template.
     * <p>
     * Does not match like {@link #getNodes()} function of jbpm.
     */
    public List<Node> getAllNodes() {
        // Once the cache holds any node, it is returned as a fresh copy and no traversal runs, so
        // the cache is not rebuilt while it is non-empty.
        if (parsedNodes != null && !parsedNodes.isEmpty()) {
            return Lists.newArrayList(parsedNodes.values());
        }

        if (parsedNodes == null) {
            parsedNodes = new ConcurrentHashMap<Long, Node>();
        }

        NodeVisitor visitor = new NodeVisitor() {
            @Override
            public void visit(final Node node) {
                if (node != null) {
                    // Keyed by node id, so a node reached by both traversals, or visited twice, is
                    // stored once.
                    parsedNodes.put(node.getId(), node);
                }

            }
        };

        // Both traversals feed the same cache; their results merge by node id.
        greedyBreadthFirstTraversal(visitor);
        depthFirstTraversal(visitor);

        return Lists.newArrayList(parsedNodes.values());
    }

    /**
     * Get all of nodes wrapped to {@link ProcessState} node(s), references to other workflow definitions.
     */
    public List<ProcessState> getSubProcessRefers() {
        // The linked set drops repeats and keeps the order of getAllNodes, which follows the
        // cache's map order.
        Set<ProcessState> subProcesses = Sets.newLinkedHashSet();
        for (final Node node : getAllNodes()) {
            if (node instanceof ProcessState) {
                subProcesses.add((ProcessState) node);
            }
        }

        return Lists.newArrayList(subProcesses);
    }

    /**
     * Whether template references other templates.
     */
    public boolean hasSubProcess() {
        // Calls getAllNodes, so this also fills the node cache if it is empty.
        return !getSubProcessRefers().isEmpty();
    }

    /**
     * Get all transitions in template and nested template as well.
     *
     * @return All transitions.
     */
    public List<ExtendedTransition> getAllTransition() {
        // Both arriving and leaving transitions of each visited node are gathered; the set keeps
        // one copy of a transition seen from both ends.
        Set<ExtendedTransition> allTranstions = Sets.newLinkedHashSet();
        NodeVisitor visitor = new NodeVisitor() {

            @Override
            public void visit(Node node) {
                if (node.getArrivingTransitions() != null) {
                    this.addTransition(node.getArrivingTransitions());
                }

                if (node.getLeavingTransitions() != null) {
                    this.addTransition(node.getLeavingTransitions());
                }
            }

            private void addTransition(final Collection transitions) {
                for (Object obj : transitions) {
                    // Every transition reached must be an ExtendedTransition, or the cast throws
                    // ClassCastException.
                    ExtendedTransition transition = (ExtendedTransition) obj;
                    allTranstions.add(transition);
                }
            }
        };

        this.greedyBreadthFirstTraversal(visitor);
        this.depthFirstTraversal(visitor);

        return Lists.newArrayList(allTranstions);
    }

    /**
     * Whether the definition is active.
     *
     * @return Returns {@code true} when the definition is active.
     */
    public boolean isActive() {
        return isActive;
    }

    /**
     * Mark definition as an active
     *
     * @param active Active state.
     */
    public void setActive(boolean active) {
        this.isActive = active;
    }

    /**
     * Returns template is new when ID is zero or negative number.
     *
     * @return Returns {@code true} when template doesn't have positive numeric presentation of ID.
     */
    public boolean isNew() {
        // A template with the default id 0 counts as new.
        return getId() <= 0;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    @Override
    public int hashCode() {
        return Long.valueOf(getId()).hashCode();
    }

    @Override
    public String toString() {
        // An unsaved template prints as "Order - v3"; one with id 42 prints as "[42] Order - v3".
        return isNew() ? getFullName() : "[" + getId() + "] " + getFullName();
    }

    /**
     * Get node by identifier. Uses {@link WorkflowTemplate#getAllNodes()} for collection nodes
     * in order to find node.
     */
    public Node getNode(final long nodeId) {
        // Called only to make sure the cache is filled; an unknown id then yields null.
        getAllNodes();

        return parsedNodes.get(nodeId);
    }

    /**
     * Find duplicated names of nodes. Nodes are kept in a map by name; when a node with an already
     * known name is found and both nodes are inside a {@link SuperState}, the duplicate is ignored.
     */
    public List<String> findDuplicatedNodeNames() {
        // Keeps the last node seen under each name. Two top-level nodes named "Review" report
        // "Review"; if both are children of SuperStates, even the same one, the pair is skipped;
        // if only one is, it is reported.
        Map<String, Node> nodes = Maps.newHashMap();

        // A linked set reports each duplicated name once, in the order it was first detected.
        Set<String> duplicated = new LinkedHashSet<String>();
        for (Node node : this.getAllNodes()) {
            if (nodes.containsKey(node.getName())) {
                // nodes with same names might be in different states, distinguish them
                if (isInSuperState(node) && isInSuperState(nodes.get(node.getName()))) {
                    continue;
                }

                duplicated.add(node.getName());
            }

            nodes.put(node.getName(), node);
        }

        return Lists.newArrayList(duplicated);
    }

    private boolean isInSuperState(final Node node) {
        return node.getParent() != null && node.getParent() instanceof SuperState;
    }

    /**
     * Extract name of sub processes.
     * @return List of sub process definition names
     */
    public List<String> getSubTemplateNames() {
        // The early return uses hasSubProcess, which goes through getAllNodes; names are then
        // gathered by breadthFirstTraversal from the start state.
        if (!hasSubProcess()) {
            return Collections.emptyList();
        }

        // A TreeSet removes repeated names and sorts them; sub-process definitions that are not
        // WorkflowTemplate instances are ignored.
        final TreeSet<String> subNames = new TreeSet<String>();
        this.breadthFirstTraversal(new NodeVisitor() {

            @Override
            public void visit(Node node) {
                if (node instanceof ProcessState) {
                    ProcessDefinition definition = ProcessState.class.cast(node).getSubProcessDefinition();
                    if (definition instanceof WorkflowTemplate) {
                        subNames.add(definition.getName());
                    }
                }
            }
        });

        return Lists.newArrayList(subNames);
    }

    /**
     * Browse all nodes of workflow template and check that each node exists and has a name.
     * Node traversal costs performance, use method with care.
     */
    public void verifyBrokenNodes() {
        try {
            // Any failure, whether from the checks below or from the traversal itself, is rethrown
            // as IllegalArgumentException with the original as its cause.
            this.breadthFirstTraversal(new NodeVisitor() {

                @Override
                public void visit(Node node) {
                    notNull(node, "[Node is null]");
                    notNull(node.getName(), "[Node name is empty]");
                }
            });
        }
        catch (Exception e) {
            throw new IllegalArgumentException("Wrong definition in template, cannot parse all of nodes.", e);
        }
    }

    private void notNull(Object value, String messagae) {
        // The value's string form is checked, so a name of only spaces fails the same way as a
        // null one.
        if (value == null || StringUtils.isBlank(value.toString())) {
            throw new IllegalArgumentException(messagae);
        }
    }

    public void addSelectorKeys(Set<Selector> selectors) {
        // Each selector goes through addSelectorKey so its back-reference to this template is set.
        for (Selector selector : selectors) {
            this.addSelectorKey(selector);
        }
    }
}
