/*
 * Parses a jPDL template document into a process definition. It extends the jBPM reader with
 * template versions, protection keys, typed task variables, extra transition actions and named
 * exception handlers. readProcessDefinition drives the pass: it parses the XML, creates the
 * definition class named on the root element and shares it with every extension reader. It then
 * reads attributes, actions, nodes, events, handlers and tasks before resolving transitions and
 * action references. Extensions share this reader's problem list, so their errors count in the
 * final check. Any error-level problem ends the read with a TemplateReaderException; warnings are
 * only logged.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.auth.domain.ProtectionKey;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.DatatypeConverter;
import com.sysavio.workflow.core.ExtendedContextDefinition;
import com.sysavio.workflow.core.ManualTaskNode;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.TypeConversionException;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.graph.Exec;
import com.sysavio.workflow.core.graph.ExtendedTransition;
import com.sysavio.workflow.core.graph.Loop;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IAuthorizationManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.action.ActionTypes;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.GraphElement;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.NodeCollection;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.SuperState;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.node.EndState;
import org.jbpm.graph.node.NodeTypes;
import org.jbpm.graph.node.StartState;
import org.jbpm.instantiation.Delegation;
import org.jbpm.jpdl.xml.JpdlParser;
import org.jbpm.jpdl.xml.JpdlXmlReader;
import org.jbpm.jpdl.xml.Parsable;
import org.jbpm.jpdl.xml.Problem;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.jbpm.util.ClassLoaderUtil;
import org.jbpm.util.XmlUtil;
import org.xml.sax.InputSource;

public class ExtendedJpdlXmlReader extends JpdlXmlReader
{
    private static final Logger LOGGER = Logger.getLogger(ExtendedJpdlXmlReader.class);

    private static final long serialVersionUID = -1967585018835597672L;

    /**
     * Further readers that run on each node after this one and add their own predefined actions.
     * Each one gets this reader's problem list and process definition.
     */
    protected Collection<ExtendedJpdlXmlReader> extensions;

    public ExtendedJpdlXmlReader()
    {
        // Delegates with a null stream, so the wrapped input source holds no data of its own.
        this(null);
    }

    public ExtendedJpdlXmlReader(InputStream inputStream)
    {
        super(new InputSource(inputStream));
        // Each reader starts with fresh, empty lists for pending transitions, pending action
        // references and problems.
        unresolvedTransitionDestinations = new ArrayList<>();
        unresolvedActionReferences = new ArrayList<>();
        problems = new ArrayList<Problem>();
        extensions = new ArrayList<ExtendedJpdlXmlReader>();
    }

    public void addExtension(ExtendedJpdlXmlReader extension)
    {
        // Points the extension at this reader's problem list, so whatever it records is seen by
        // the error check in readProcessDefinition.
        extension.problems = problems;
        extensions.add(extension);
    }

    /**
     * Loads the predefined actions from the "action" resource bundle of this class's package
     * 
     */
    public Map<String, String> getPredefinedActions()
    {
        Map<String, String> actions = new HashMap<String, String>();

        // The bundle name is the runtime class's package plus ".action", so a subclass in another
        // package loads its own bundle. A missing bundle makes getBundle throw
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + ".action");
        for (String key : Collections.list(bundle.getKeys()))
        {
            // Each entry maps an action name to the class name that addActions later wraps in a
            // Delegation.
            actions.put(key, bundle.getString(key));
        }

        return actions;
    }

    public ProcessDefinition readProcessDefinition()
    {
        LOGGER.debug("Reading process definition XML");
        Element rootElement = null;
        try
        {
            // Any parse failure is rethrown as an unchecked TemplateReaderException, before any
            // problem check runs.
            rootElement = JpdlParser.parse(inputSource, this).getRootElement();
        }
        catch (Exception e)
        {
            /* throw as a runtime exception */
            throw new TemplateReaderException("Failed to parse the document", e);
        }

        // Without a class attribute the definition is a WorkflowTemplate. A named class must be a
        // ProcessDefinition with an accessible no-argument constructor; otherwise newInstance or
        // the cast fails into the catch blocks below.
        String processDefinitionClass = rootElement.attributeValue("class", WorkflowTemplate.class.getName());

        LOGGER.debug("Creating template of type " + processDefinitionClass);

        try
        {
            processDefinition = (ProcessDefinition) Class.forName(processDefinitionClass).newInstance();

            // by default, every process has a task-mgmt and context definitions
            processDefinition.addDefinition(new TaskMgmtDefinition());
            processDefinition.addDefinition(new ExtendedContextDefinition());

            // Extensions must hold the same definition before readNodes calls their readNode, so
            // that what they read lands on it.
            for (ExtendedJpdlXmlReader extension : extensions)
            {
                extension.processDefinition = processDefinition;
            }

            // Transitions and action references are resolved last, once every node and action in
            // the document has been read, so references by name can find their targets.
            parseProcessDefinitionAttributes(rootElement);
            readActions(rootElement, null, null);
            readNodes(rootElement, processDefinition);
            readEvents(rootElement, processDefinition);
            readExceptionHandlers(rootElement, processDefinition);
            readTasks(rootElement, null);
            resolveTransitionDestinations();
            resolveActionReferences();

        }
        catch (ClassNotFoundException e)
        {
            // Recorded as a problem rather than thrown, so the check below reports it together
            // with all other problems.
            addError("Failed to load class " + processDefinitionClass, e);
        }
        catch (Throwable t)
        {
            // Catching Throwable turns any failure during reading into a problem, including a
            // NumberFormatException from a bad version. processDefinition may be only partly built
            // at this point.
            LOGGER.error("Failed to compile template - " + t.getMessage(), t);
            addError("Failed to compile template - " + t.getMessage(), t);
        }

        // Any error-level problem from this reader or its extensions aborts the read, with all
        // problems attached.
        if (Problem.containsProblemsOfLevel(problems, Problem.LEVEL_ERROR))
        {
            TemplateReaderException error = new TemplateReaderException(problems);
            // The template name and version are attached only when a definition exists and has a
            // name.
            addTemplateName(processDefinition, error);
            throw error;
        }

        if (Problem.containsProblemsOfLevel(problems, Problem.LEVEL_WARNING))
        {
            for (Object p : problems)
            {
                Problem warn = (Problem) p;
                // Warnings that mention swimlane are not logged. Other warnings are logged, and
                // the definition is still returned.
                if ((warn.getLevel() == Problem.LEVEL_WARNING) && !warn.getDescription().contains("swimlane"))
                {
                    LOGGER.warn(warn.getDescription());
                }
            }
        }

        return processDefinition;
    }

    private void addTemplateName(ProcessDefinition processDefinition, TemplateReaderException error) {
        if (processDefinition != null && (processDefinition).getName() != null) {
            error.setTemplateName((processDefinition).getName());
            error.setTemplateVersion((processDefinition).getVersion());
        }
    }

    @Override
    protected void parseProcessDefinitionAttributes(Element rootElement)
    {
        super.parseProcessDefinitionAttributes(rootElement);
        // Definition classes that implement Parsable read their own extra attributes from the root
        // element after the standard ones.
        if (processDefinition instanceof Parsable)
        {
            Parsable.class.cast(processDefinition).read(rootElement, this);
        }
        // template extension attribute - version
        String versionString = rootElement.attributeValue("version");
        // A missing or empty version is an error. A non-numeric one makes Integer.valueOf throw,
        // which readProcessDefinition catches as a compile failure.
        if (versionString == null || versionString.length() == 0)
        {
            addError("Template " + processDefinition.getName() + " must have a version");
        }
        else
        {
            processDefinition.setVersion(Integer.valueOf(versionString));
        }

        // template extension attribute - protection-key
        parseProtectionKeys(rootElement);
    }

    /**
     * Extract protection keys
     * 
     * @param rootElement
     *            template definition xml
     * 
     */
    protected void parseProtectionKeys(Element rootElement)
    {
        // Protection keys need the authorization service from the registry. Without it, an error
        // is recorded and all keys are skipped.
        IAuthorizationManager manager = ServiceRegistry.getDefault().lookup(
                IAuthorizationManager.class);
        if (manager == null)
        {
            addError("Unable to get protection keys, service is unavailable");
            return;
        }

        // Having no protection-key elements is allowed and leaves the template without keys.
        List<Element> protectionElements = rootElement.elements("protection-key");
        if (protectionElements == null || protectionElements.size() == 0)
        {
            return;
        }

        for (Element protectionElem : protectionElements)
        {
            String protection = protectionElem.attributeValue("name");
            if (protection == null || protection.length() == 0)
            {
                addError("Protection key name must be specified");
                continue;
            }

            // Keys the manager does not know yet are created and registered with it, so reading a
            // template can add keys to the manager as a side effect.
            ProtectionKey pkey = manager.getProtectionKey(protection);
            if (pkey == null)
            {
                pkey = new ProtectionKey(protection);
                manager.addProtectionKey(pkey);
            }

            LOGGER.debug("Adding protection key " + protection);
            // Keys are attached only when the definition is a WorkflowTemplate. For other classes
            // they are still registered with the manager but not recorded on the definition.
            if (processDefinition instanceof WorkflowTemplate)
            {
                ((WorkflowTemplate) processDefinition).addProtectionKey(pkey);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public void readNodes(Element parent, NodeCollection nodeCollection)
    {
        // Walks direct children only; elements whose names map to no node type are skipped.
        for (Iterator<Element> i = parent.elementIterator(); i.hasNext();)
        {
            Element element = i.next();
            String name = element.getName();
            Class<?> nodeType = NodeTypes.getNodeType(name);
            if (nodeType == null)
            {
                continue;
            }

            Node node = null;
            try
            {
                node = (Node) nodeType.newInstance();
            }
            catch (Exception e)
            {
                // A node class that cannot be instantiated is reported, its element is skipped,
                // and reading goes on with the next sibling.
                addError("Couldn't instantiate node " + name + " of type " + nodeType.getName(), e);
                continue;
            }

            node.setProcessDefinition(processDefinition);

            // A second start-state is reported and dropped, so the first one stays the start
            // state.
            if (node instanceof StartState && (processDefinition.getStartState() != null))
            {
                addError("At most one start-state allowed in a process");
                continue;
            }

            // proceed with the original from
            readNode(element, node, nodeCollection);

            // read the node based on its own parse logic
            node.read(element, this);

            // Each extension reads the same element into the same node after the node's own
            // parsing, so it can add to what was already set.
            for (JpdlXmlReader extension : extensions)
            {
                extension.readNode(element, node, nodeCollection);
            }
        }
    }

    @Override
    public void readAction(Element actionElement, Action action)
    {
        // The shorthand class "send" is rewritten in the XML element to the message emitter class
        // before the base reader creates the action.
        String actionClassname = actionElement.attributeValue("class");
        if ("send".equals(actionClassname))
        {
            actionElement.attribute("class").setValue("com.sysavio.workflow.exe.message.MessageEmitter");
        }
        super.readAction(actionElement, action);
    }

    public List<?> readVariableAccesses(Element element)
    {
        List<TaskVariable> variableAccesses = new ArrayList<TaskVariable>();

        // Only direct variable children are read; an element without any yields an empty list.
        Iterator<?> iter = element.elementIterator("variable");
        while (iter.hasNext())
        {
            Element variable = (Element) iter.next();
            String variableName = variable.attributeValue("name");
            // When attributes are absent, access defaults to read,write,required and type defaults
            // to STRING.
            String access = variable.attributeValue("access", "read,write,required");
            String mappedName = variable.attributeValue("mapped-name");
            String expressoinAttribute = variable.attributeValue("type", Datatype.STRING.toString());
            String initialValue = variable.attributeValue("value", null);
            try
            {
                // An unknown type name, or any other IllegalArgumentException from here on, leaves
                // the variable out of the list and records an error.
                Datatype type = Datatype.valueOf(expressoinAttribute);
                TaskVariable variableAccess = new TaskVariable(variableName, access, mappedName, type);

                // robust against variable initial value is empty or not present
                if (type != Datatype.STRING && initialValue != null && "".equalsIgnoreCase(initialValue.trim()))
                {
                    // A blank value on a non-string variable counts as absent, so value="  " gives
                    // no initial value. A blank STRING value is kept as is.
                    initialValue = null;
                }

                if (initialValue != null)
                {
                    if (type == Datatype.LIST)
                    {
                        setInitialValueForList(variableAccess, initialValue);

                    }
                    else
                    {
                        if (type != Datatype.STRING)
                        {
                            setInitialValueForNonString(variableAccess, initialValue, type);
                        }
                        else
                        {
                            variableAccess.setInitialValue(initialValue);
                        }
                    }
                }
                // The variable is added even when its initial value failed conversion, since those
                // failures are only warnings.
                variableAccesses.add(variableAccess);
                LOGGER.debug("Added variable " + variableName + " type " + type.toString());
            }
            catch (IllegalArgumentException iae)
            {
                addError("Variable " + variableName + " has invalid type (" + expressoinAttribute + ") - "
                        + iae.getMessage(), iae);
            }

        }
        return variableAccesses;
    }

    /**
     * 
     * @param variableAccess
     * @param initialValue
     */
    private void setInitialValueForList(TaskVariable variableAccess, String initialValue)
    {
        // Each comma-separated item is only checked, untrimmed, and then the whole original string
        // is stored. For example, "a,b" is stored as "a,b", not as two items.
        String[] listValues = initialValue.split(",");
        for (int i = 0; i < listValues.length; i++)
        {
            try
            {
                DatatypeConverter.convert(listValues[i], Datatype.STRING);
            }
            catch (TypeConversionException e)
            {
                // The warning names the failing item by its zero-based position, as in "var:1 -
                // ..." for the second item.
                addWarning("Variable " + variableAccess.getVariableName() + ":" + i + " - " + e.getMessage());
            }
        }
        variableAccess.setInitialValue(initialValue);
    }

    /**
     * @param variableAccess
     * @param initialValue
     * @param type
     */
    private void setInitialValueForNonString(TaskVariable variableAccess, String initialValue, Datatype type)
    {
        try
        {
            // Conversion serves only as validation: its result is discarded, and the raw string is
            // stored either way.
            DatatypeConverter.convert(initialValue, type);
        }
        catch (TypeConversionException e)
        {
            // Values that fail conversion but are expressions for this type are accepted quietly;
            // only other failures become warnings.
            if (Datatype.isExpression(initialValue, type))
            {
                LOGGER.debug("Variable " + variableAccess.getVariableName() + "- is a expression. Fail to convert:"
                        + e.getMessage());
            }
            else
            {
                addWarning("Variable " + variableAccess.getVariableName() + " - " + e.getMessage());
            }
        }
        variableAccess.setInitialValue(initialValue);
    }

    public void resolveTransitionDestination(Element transitionElement, Node node)
    {
        /* create transition */
        Transition transition = new ExtendedTransition();
        // Every transition is an ExtendedTransition attached to its source node before the
        // destination is checked, so a bad "to" still leaves it on the node.
        transition.setProcessDefinition(processDefinition);
        String transitionName = transitionElement.attributeValue("name");
        if (transitionName != null)
        {
            transition.setName(transitionName);
        }
        // The condition is the trimmed text of a nested condition element, or null when there is
        // none.
        transition.setCondition(transitionElement.elementTextTrim("condition"));
        node.addLeavingTransition(transition);

        /* resolve destiation */
        String destinationName = transitionElement.attributeValue("to");
        // A transition without "to" keeps no destination and has no actions read.
        if (destinationName == null)
        {
            addError("Node " + node.getName() + " has a transition without a destination node");
            return;
        }
        // Destinations are found by name only among the nodes of the source node's parent
        // collection.
        NodeCollection nodeCollection = (NodeCollection) node.getParent();
        Node destination = nodeCollection.findNode(destinationName);
        if (destination == null)
        {
            addError("Cannot make transition to non existent node " + destinationName + " from " + node.getName());
            return;
        }
        destination.addArrivingTransition(transition);

        // For a ManualTaskNode destination, an action element for the notification handler is
        // appended to the XML, and readActions below reads it like one written in the template.
        if (destination instanceof ManualTaskNode)
        {
            addActionToElement(transitionElement, "com.sysavio.workflow.exe.email.QueuedTaskNotificationHandler");
        }

        // Both appended actions come after any actions written in the template, since addElement
        // adds at the end.
        if (shouldAddTransitionAction(node))
        {
            addActionToElement(transitionElement, "com.sysavio.workflow.exe.cease.WorkOrderStopActionHandler");
        }

        readActions(transitionElement, transition, "transition");
    }

    private void addActionToElement(Element transitionElement, String string) {
        // Changes the parsed document itself, which is how readActions comes to see the added
        // element.
        Element element = transitionElement.addElement("action");
        element.addAttribute("class", string);
    }

    /*
     * Add the action if the node is not a Loop, EndState, SuperState, Exec or ManualTaskNode
     */
    private boolean shouldAddTransitionAction(Node node) {

        // Because the test uses instanceof, subclasses of these types are excluded from the stop
        // action too.
        if (node instanceof Loop || node instanceof EndState || node instanceof SuperState || node instanceof Exec || node instanceof ManualTaskNode) {
            return false;
        }
        return true;
    }

    public void resolveActionReferences()
    {
        // Predefined actions are added to the definition before the base resolution runs, so
        // references by name can match them. This reader's actions go in first, then each
        // extension's.
        addActions(getPredefinedActions());
        for (ExtendedJpdlXmlReader extension : extensions)
        {
            addActions(extension.getPredefinedActions());
        }
        super.resolveActionReferences();
    }

    protected void addActions(Map<String, String> actions)
    {
        for (String name : actions.keySet())
        {
            Action action = new Action();
            action.setName(name);
            action.setProcessDefinition(processDefinition);

            // The bundle value becomes the delegation's class name.
            Delegation actionDelegation = new Delegation(actions.get(name));
            action.setActionDelegation(actionDelegation);

            processDefinition.addAction(action);
        }
    }

    /**
     * Overrides {@link JpdlXmlReader} method to map the exception handler name to its configured class.
     */
    @Override
    protected void readExceptionHandler(Element exceptionHandlerElement, GraphElement graphElement)
    {
        // Only the first child element is considered; any further children of the handler are
        // ignored.
        Iterator<?> iter = exceptionHandlerElement.elementIterator();

        if (iter.hasNext())
        {
            Element actionElement = (Element) iter.next();
            // The child must have a known action element name, or an error is recorded.
            if (!ActionTypes.hasActionName(actionElement.getName()))
            {
                addError("Unknown element '" + actionElement.getName() + "' found in exception handler for " + graphElement.getName());
            }
            else
            {
                String handlerName = actionElement.attributeValue("class");
                if (handlerName == null || handlerName.trim().length() == 0)
                {
                    addError("Exception handler name is not defined for " + graphElement.getName());
                    return;
                }

                // A name with no configured class is ignored silently: no handler is added and no
                // problem is recorded.
                String handlerClassName = getExceptionHandlerClassName(handlerName);
                if (handlerClassName != null)
                {
                    // Replace handler name with class name
                    actionElement.attribute("class").setValue(handlerClassName);

                    // The class attribute was rewritten before createAction, so the action is
                    // built from the mapped class.
                    ExceptionHandler exceptionHandler = new ExceptionHandler();
                    exceptionHandler.addAction(createAction(actionElement));

                    graphElement.addExceptionHandler(exceptionHandler);
                }
            }
        }
    }

    /**
     * @param handlerName
     * @return
     */
    @SuppressWarnings("deprecation")
    protected String getExceptionHandlerClassName(String handlerName)
    {
        // The mapping file's location comes from the jBPM configuration key
        // resource.exception.types, and the file is read and parsed again on every call.
        String handlersConfig = JbpmConfiguration.Configs.getString("resource.exception.types");
        InputStream inputStream = ClassLoaderUtil.getStream(handlersConfig);
        try
        {
            org.w3c.dom.Element exceptionTypes = XmlUtil.parseXmlInputStream(inputStream).getDocumentElement();
            for (Iterator<?> iter = XmlUtil.elementIterator(exceptionTypes, "exception-type"); iter.hasNext();)
            {
                org.w3c.dom.Element element = (org.w3c.dom.Element) iter.next();
                String elementTag = element.getAttribute("element");
                // Element names match case-insensitively, and the first matching exception-type
                // entry wins.
                if (elementTag.equalsIgnoreCase(handlerName))
                {
                    return element.getAttribute("class");
                }
            }
        }
        finally
        {
            // The stream is closed even when parsing fails; closeQuietly also tolerates a null
            // stream.
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }
}
