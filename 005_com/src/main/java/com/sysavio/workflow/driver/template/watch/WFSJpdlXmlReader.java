/*
 * Parses a JPDL process XML into a ProcessDefinition, by default a WorkflowTemplate, adding to the
 * jBPM JpdlXmlReader it extends a required numeric version, protection keys looked up or created
 * through IAuthorizationManager, resource groups matched against the database, typed task
 * variables and ExtendedTransition links. readProcessDefinition drives the steps in a fixed order,
 * and the overrides report through addError instead of throwing, so one read gathers many
 * problems. At the end, problems at the checked level abort the whole read with a
 * TemplateReaderException that carries the full list.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.auth.IAuthorizationManager;
import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.ExtendedTransition;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.dao.hibernate.HibernateUtil;
import com.sysavio.workflow.driver.template.TemplateReaderException;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.jbpm.context.def.ContextDefinition;
import org.jbpm.graph.def.Event;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.jpdl.xml.JpdlParser;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.jpdl.xml.Problem;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.xml.sax.InputSource;

/**
 * JPDL XML reading with WFS specific enhancements like, resource groups, versioning,
 * protection keys.
 *
 */
public class WFSJpdlXmlReader extends JpdlXmlReader {

    private static final long serialVersionUID = 582032965130984683L;

    private static final Logger logger = Logger.getLogger(WFSJpdlXmlReader.class);

    public WFSJpdlXmlReader(InputStream stream) {

        // Sets up the inherited lists that readProcessDefinition below depends on. problems
        // gathers every addError, and the two unresolved lists feed the resolve calls at the end.
        super(new InputSource(stream));
        this.unresolvedTransitionDestinations = new ArrayList();
        this.unresolvedActionReferences = new ArrayList();
        this.problems = new ArrayList();
    }

    /**
     * {@inheritDoc}
     */
    public ProcessDefinition readProcessDefinition() {

        logger.debug("Reading process definition XML");

        Element root = null;

        try {

            // A document that cannot be parsed stops the read at once, before any problems are
            // gathered.
            root = JpdlParser.parse(inputSource, this).getRootElement();

        } catch (Exception e) {
            throw new TemplateReaderException("Failed to parse the document", e);
        }

        // The root's class attribute picks the definition type, which needs a public no-argument
        // constructor and must be a ProcessDefinition. Without the attribute a WorkflowTemplate is
        // made.
        String className = root.attributeValue("class",
                WorkflowTemplate.class.getName());
        logger.debug("Creating template of type " + className);

        try {

            this.processDefinition = (ProcessDefinition) Class.forName(className).newInstance();
            this.processDefinition.addDefinition(new TaskMgmtDefinition());
            this.processDefinition.addDefinition(new ContextDefinition());
            // Attributes and protection keys are read before nodes. Both resolve calls run last
            // because a transition or action reference may name an element defined further down
            // the document.
            parseProcessDefinitionAttributes(root);
            parseProtectionKeys(root);
            readActions(root, null, null);
            readNodes(root, this.processDefinition);
            readEvents(root, this.processDefinition);
            readExceptionHandlers(root, this.processDefinition);
            readTasks(root, null);
            resolveTransitionDestinations();
            resolveActionReferences();

        } catch (ClassNotFoundException e) {

            addError("Failed to load class " + className, e);

        } catch (Throwable t) {

            // Any other failure, such as a non-numeric version or an unknown variable type, is
            // recorded as one error and skips the remaining steps.
            addError("Failed to compile template", t);
        }

        if (Problem.containsProblemsOfLevel(this.problems, 2)) {
            throw new TemplateReaderException(this.problems);
        } else {
            return this.processDefinition;
        }
    }

    protected void parseProtectionKeys(Element root) {

        IAuthorizationManager manager = (IAuthorizationManager) ServiceRegistry
                .getDefault().lookup(IAuthorizationManager.class);

        List<Element> list = root.elements("protection-key");

        if (list != null && list.size() != 0) {

            for (Element e : list) {

                String name = e.attributeValue("name");

                // A nameless key is reported and skipped; the remaining keys are still processed.
                if (name == null || name.length() == 0) {
                    addError("Protection key name must be specified");
                    continue;
                }

                // Keys are shared by name: an existing one is reused, otherwise a new one is
                // registered with the manager here, before the read is known to succeed.
                ProtectionKey key = manager.getProtectionKey(name); // key may exist

                if (key == null) {
                    key = new ProtectionKey(name);
                    manager.addProtectionKey(key);
                }

                logger.debug("Adding protection key " + name);

                // The key is attached only when the definition is a WorkflowTemplate. For another
                // class chosen by the class attribute, it is only registered.
                if (processDefinition instanceof WorkflowTemplate) {
                    ((WorkflowTemplate) processDefinition).addProtectionKey(key);
                }

            }
        }
    }

    public void readNode(Element nodeElement, Node node,
            NodeCollection nodeCollection) {

        super.readNode(nodeElement, node, nodeCollection);

        logger.debug("Read node " + node.getName());

        Element child = nodeElement.element("resource-group");

        if (child != null) {
            readResourceGroup(child, node);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected void parseProcessDefinitionAttributes(Element root) {

        super.parseProcessDefinitionAttributes(root);

        String version = root.attributeValue("version");

        if (version == null || version.length() == 0) {
            addError("Template " + processDefinition.getName()
                    + " must have a version");
        } else {
            // Integer.valueOf throws NumberFormatException on text like "1.0" or "v2", which
            // readProcessDefinition records as a template compile failure; "3" sets version 3.
            processDefinition.setVersion(Integer.valueOf(version));
        }
    }

    protected void readResourceGroup(Element element, Node node) {

        // Nodes that cannot hold a group ignore the element without an error.
        if (!(node instanceof ResourceGroupAware)) {
            return;
        }

        String name = element.attributeValue("name");

        List<ResourceGroup> groups;
        Session session = null;

        try {

            // Every call opens its own session and loads all resource groups, so a template with n
            // grouped nodes runs n full queries.
            session = HibernateUtil.getSessionFactory().openSession();
            Criteria criteria = session.createCriteria(ResourceGroup.class);
            groups = criteria.list();

        } finally {

            if (session != null) {
                session.close();
            }
        }

        long id = -1;

        for (ResourceGroup group : groups) {

            // Names match case-insensitively and the first hit wins. A missing name attribute is
            // null, never matches, and is reported as not found.
            if (group.getName().equalsIgnoreCase(name)) {

                id = group.getId();
                logger.debug("Found resource group " + id + " for " + name);

                if (node instanceof ResourceGroupAware) {
                    ((ResourceGroupAware) node).setResourceGroupID(id);
                }

                break;
            }
        }

        if (id == -1) {
            addError("Failed to find resource group " + name);
        }
    }

    /**
     * {@inheritDoc}
     */
    public List readVariableAccesses(Element element) {

        List<TaskVariable> variables = new ArrayList<TaskVariable>();
        Iterator i = element.elementIterator("variable");

        while (i.hasNext()) {

            Element e = ( Element ) i.next();
            String name = e.attributeValue("name");
            // The defaults mean a bare variable element with only a name gets the access string
            // read,write,required and the STRING datatype.
            String access = e.attributeValue("access", "read,write,required");
            String mappedName = e.attributeValue("mapped-name");
            String type = e.attributeValue("type", Datatype.STRING.toString());
            // The type must equal a Datatype constant name exactly. Anything else throws
            // IllegalArgumentException and ends the read through the catch in
            // readProcessDefinition.
            Datatype datatype = Datatype.valueOf(type);

            logger.debug("Added variable " + name + " type " + datatype.toString());

            TaskVariable variable = new TaskVariable(name, access, mappedName, datatype);
            variables.add(variable);
        }

        return (variables);
    }

    /**
     * {@inheritDoc}
     */
    public void resolveTransitionDestination(Element transitionElement, Node node) {

        // Transitions are created as ExtendedTransition instead of the plain jBPM class.
        Transition transition = new ExtendedTransition();
        transition.setProcessDefinition(this.processDefinition);

        String name = transitionElement.attributeValue("name");

        if (name != null) {
            transition.setName(name);
        }

        // The transition is added as leaving before its target is checked. A missing or unknown
        // destination therefore still leaves it on the node, with an error recorded.
        node.addLeavingTransition(transition);

        String toName = transitionElement.attributeValue("to");

        if (toName == null) {

            addError("Node " + node.getName()
                    + " has a transition without a destination node");
            return;
        }

        // The target is searched only among the nodes of this node's parent collection, and
        // actions are read only once it is attached.
        Node to = ((NodeCollection)node.getParent()).findNode(toName);

        if (to == null) {

            addError("Cannot make transition to non existent node " + toName
                    + " from " + node.getName());
            return;
        }

        to.addArrivingTransition(transition);
        readActions(transitionElement, transition, "transition");
    }

    /**
     * {@inheritDoc}
     */
    protected void readEvents(Element parentElement, GraphElement graphElement) {

        for (Element e : parentElement.elements("event")) {

            String eventType = e.attributeValue("type");

            if (eventType == null || eventType.trim().length() == 0) {

                addError("Event type not specified for " + graphElement);
                continue;
            }

            // Repeated event elements of one type share a single Event, so their actions
            // accumulate on it; an element with a blank type is reported and skipped.
            if (!graphElement.hasEvent(eventType)) {
                graphElement.addEvent(new Event(eventType));
            }
            readActions(e, graphElement, eventType);
        }
    }
}
