/*
 * Starts one or more work orders from a received message. execute asks a template selector, picked
 * by the command's "selector" parameter, for a collection of selections, and create turns each one
 * into a process: it maps the selection key to a process definition ID, resolves a priority,
 * creates the token with the selection's template variables, sends a log event and then starts the
 * token. A failure on one selection is recorded and the loop goes on, so the other selections may
 * still be created. The response is either an error that lists every failed key or a success that
 * echoes the request payload.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.log.events.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.templateselector.IPrioritySelector;
import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorConfiguration;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectorFactory;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Creates a workflow process (work order) based upon information in a received message.
 */
public class CreateCommand extends AbstractCommand {
    private static final Logger logger = Logger.getLogger(CreateCommand.class);
    /**
     * Platform line separator, used to put each failed key on its own line of the error text.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");

    public WorkflowMessage execute(WorkflowMessage workflowMessage) {

        TemplateSelectorFactory factory = TemplateSelectorFactory.createInstance();
        // The "selector" command parameter names the ITemplateSelector implementation that the
        // factory hands back.
        String className = workflowMessage.getCommand().getParameterValue("selector");

        Collection<SelectorOutput> selections = null;

        try {
            ITemplateSelector selector = factory.getTemplateSelector(className);
            logger.debug("Template selector class name: " + selector.getClass().getName());
            selections = selector.selectTemplates(workflowMessage);
            // A null collection is turned into TemplateSelectionException so it takes the same
            // error path as a selector failure. An empty collection passes this check and leads to
            // a success response with nothing created.
            if (selections == null) {
                throw new TemplateSelectionException("No templates were selected");
            }
        } catch (TemplateSelectionException e) {
            logger.error("Failed to instantiate Work Order for message [" + workflowMessage.getMessageUID() + "]", e);
            return createErrorResponse("Failed to create work order(s): " + e.getMessage(), workflowMessage);
        }

        // Starts as a header line and gains one "key - message" line per failed selection; it is
        // only returned when failed is set.
        String errors = "Failed to create work order for key(s):" + NEW_LINE;
        boolean failed = false;

        for (SelectorOutput selection : selections) {
            try {
                create(selection, workflowMessage);
            } catch (Exception t) {
                failed = true;
                errors += selection.getSelectionKey() + " - " + t.getMessage() + NEW_LINE;
                logger.error("Failed to instantiate Work Order for message [" + workflowMessage.getMessageUID() + "]", t);
            }
        }

        if (failed) {
            return createErrorResponse(errors, workflowMessage);
        }

        // On success the response carries the request's payload unchanged.
        WorkflowMessage response = createSuccessResponse(workflowMessage);
        response.setPayload(workflowMessage.getPayload());

        return response;

    }

    private void create(SelectorOutput selection, WorkflowMessage workflowMessage) throws Exception
    {

        String key = selection.getSelectionKey();
        // A missing key throws here, and execute records it as a failure for this selection with
        // "null" as the key.
        if (key == null) {
            throw new TemplateSelectionException("Template selector did not specify a key");
        }

        logger.debug("Selection key: " + key);

        long id = SelectorConfiguration.getMappedProcessDefinitionID(key);
        logger.debug("Mapped process definition id: " + id);

        IEngineDriver driver = EngineDriver.getInstance();
        IProcessManagerService processManagerService = driver.getProcessManagerService();
        ProcessDefinition processDef = driver.getTemplateLoaderService().getProcessDefinition(id);

        ProcessPriority priority = getPriority(selection, workflowMessage);

        Map<String, Object> processVariables = selection.getTemplateVariables();

        CustomToken token = processManagerService.create(processDef, priority, processVariables);

        logger.info("Auto-started Work Order " + token + " for template selection key: " + key);

        // The event is sent with the definition's start state before start is called, so the
        // creation is logged before the token is started.
        DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, processDef.getStartState(), true, workflowMessage));

        processManagerService.start(token);
    }

    /**
     * Resolution order: a non-blank inline "priority" parameter wins, and the "prioritySelector"
     * class is consulted only when that parameter is blank or absent. Any failure on either path,
     * or a null result, falls back to NORMAL. Example: " high " is trimmed and upper-cased, so
     * valueOf("HIGH") is called; an unknown value such as "urgent" logs a warning and gives NORMAL
     * without trying the selector.
     */
    private ProcessPriority getPriority(SelectorOutput selection, WorkflowMessage workflowMessage) {
        ProcessPriority priority = null;

        String priorityValue = workflowMessage.getCommand().getParameterValue("priority");
        String className = workflowMessage.getCommand().getParameterValue("prioritySelector");
        logger.debug("Priority value from message: " + priorityValue);
        logger.debug("Priority selector class name: " + className);

        //check for an inline priority value
        if (priorityValue != null && !priorityValue.trim().equals("")) {
            try {
                priority = ProcessPriority.valueOf(priorityValue.trim().toUpperCase());
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to get priority - " + priorityValue + " is not a valid priority");
            }

            //check for a class name
        } else if (className != null && !className.trim().equals("")) {
            try {
                priority = getPrioritySelector(className).getPriority(selection, workflowMessage);
                logger.debug("Priority selected by " + className + ": " + priority);
            } catch (Exception e) {
                logger.warn("Failed to get priority - " + e.getMessage(), e);
            }
        }

        //default to NORMAL
        if (priority == null) {
            logger.debug("Defaulting to normal priority");
            priority = ProcessPriority.NORMAL;
        }

        return priority;
    }

    @SuppressWarnings("rawtypes")
    private IPrioritySelector getPrioritySelector(String className) throws Exception {
        String dir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
        ClassLoader loader = new ClientExtensionClassLoader(dir, getClass().getClassLoader());
        Class clazz = loader.loadClass(className);
        Object obj = clazz.newInstance();
        return (com.sysavio.workflow.messageprocessor.templateselector.IPrioritySelector) obj;
    }
}
