/*
 * Turns a create command message into one or more started work orders (process tokens). When the
 * command carries a "_template" parameter, one work order is built from that named template, with
 * variables taken from the message payload. Otherwise the template selector named by "selector"
 * picks templates, and each selection is created on its own, with failures gathered into a single
 * error response. Every creation looks up the process manager and template loader in the default
 * ServiceRegistry, creates the token and sends a WorkflowMessageLogEvent for the start state
 * before starting the token. A successful response echoes the request payload.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.messageprocessor.templateselector.IPrioritySelector;
import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;
import com.sysavio.workflow.messageprocessor.templateselector.internal.TemplateSelectorFactory;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;

public class CreateCommand extends AbstractCommand {
	
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(CreateCommand.class);
	
	/**
	 * New line separator
	 */
	private static final String NEW_LINE = System.getProperty("line.separator");
	
	/**
	 * Constructor
	 * @param message the template start message
	 */
	public CreateCommand(WorkflowMessage message) {
		super(message);
	}

	/**
	 * @see com.sysavio.workflow.message.command.Command#execute()
	 */
	@Override
	public WorkflowMessage execute() {
		// Any non-null "_template" value, even an empty one, takes the direct path, and the
		// selector parameters are then ignored.
		if (message.getCommand().getParameterValue("_template") != null) {
			return create();
		}
		
		TemplateSelectorFactory selectorFactory = TemplateSelectorFactory.createInstance();
		String className = message.getCommand().getParameterValue("selector");
		Collection<SelectorOutput> selected = null;
		
		try {
			ITemplateSelector selector = selectorFactory.getTemplateSelector(className);
			
			logger.debug("Template selector class name: " + selector.getClass().getName());
			
			selected = selector.selectTemplates(message);
			
			// Only a null result counts as a selection failure. An empty collection skips the loop
			// and returns success with nothing created.
			if (selected == null) {
				throw new TemplateSelectionException("No templates were selected");
			}
		} catch (TemplateSelectionException tse) {
			logger.error("Failed to instantiate Work Order for message [" +
					message.getMessageUID() + "]", tse);
			
			return createErrorResponse("Failed to create work order(s): " + tse.getMessage());
		}

		// With two selections where key "A" fails with "x" and "B" succeeds, the response text is
		// this header, then "A - x", each followed by a line separator.
		String errorMessage = "Failed to create work order for key(s):" + NEW_LINE;
		boolean errors = false;
		
		Iterator<SelectorOutput> templateIds = selected.iterator();
		while (templateIds.hasNext()) {
			SelectorOutput selection = templateIds.next();
            // Each selection is tried independently, so one failure does not stop the rest. Work
            // orders already started stay running even when an error response is returned.
            try {
                this.create(selection);
            } catch (Exception e) {
                errors = true;
                errorMessage += selection.getSelectionKey() + " - " + 
                		e.getMessage() + NEW_LINE;
                logger.error("Failed to instantiate Work Order for message [" +
                        message.getMessageUID() + "]", e);
            }
		}
		
		// return error message if one or more templates failed to be instantiated
		if (errors) {
		    return createErrorResponse(errorMessage);
		}
		
		WorkflowMessage response = createSuccessResponse();
		response.setPayload(message.getPayload());

		return response;
	}
	
	/**
	 * A selection without a key throws, and the loop in execute records that as a failure for the
	 * selection. The template is resolved by selector key, and the variables come from the
	 * selection rather than from the payload.
	 */
	private void create(SelectorOutput selection) throws Exception {
		String key = selection.getSelectionKey();
		
		if (key == null) {
			throw new TemplateSelectionException("Template selector did not specify a key");
		}
		
		logger.debug("Selection key: " + key);
		
		ServiceRegistry registry = ServiceRegistry.getDefault();
		IProcessManagerService processManagerService = (IProcessManagerService)registry.lookup(IProcessManagerService.class);
		ITemplateLoaderService templateLoader = (ITemplateLoaderService)registry.lookup(ITemplateLoaderService.class);

		ProcessDefinition workflowTemplate = templateLoader.getTemplateBySelectorKey(key);
		
		ProcessPriority priority = getPriority(selection);
		Map<String, Object> var = selection.getTemplateVariables();
		
		CustomToken token = processManagerService.create(workflowTemplate, priority, var);
		
		logger.info("Auto-started Work Order " + token + " for template selection key: " + key);
		
		// The log event is sent after the token is created and before it is started.
		DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, 
				workflowTemplate.getStartState(), true, message));

		// start it
		processManagerService.start(token);
	}
	
	/**
	 * Create a process/workorder from the template
	 * @return the response message
	 */
	private WorkflowMessage create() {
		// Any exception, including "Template not found" from getTemplate or a failed create or
		// start, becomes an error response carrying the exception message.
		WorkflowMessage response = null;
		
		try {
			ProcessPriority priority = this.getPriority();
			
			// default priority to normal if not specified
			if (priority == null) {
				// An absent or unrecognised "priority" value leaves null here, which becomes
				// NORMAL.
				priority = ProcessPriority.NORMAL;
			}
			
			WorkflowTemplate template = this.getTemplate();			
			Map<String, Object> var = this.getVariables();
			ServiceRegistry registry = ServiceRegistry.getDefault();
			IProcessManagerService service = (IProcessManagerService)registry.lookup(IProcessManagerService.class);
			
			CustomToken token = service.create(template, priority, var);
			
			logger.info(token + ", template " + template.getName());
			
			DefaultMediator.getInstance().send(new WorkflowMessageLogEvent(token, 
					template.getStartState(), true, message));

			service.start(token);
			
			response = createSuccessResponse();
			response.setPayload(message.getPayload());
		} catch (Exception e) {
			logger.error("Failed to instantiate Work Order for message [" +
					message.getMessageUID() + "]", e);
			response = createErrorResponse("Failed to create work order: " + e.getMessage());
		}		
		
		return response;
	}
	
	/**
	 * Retrieves the priority from the <command/> element
	 * @param selection 
	 * @return the priority, defaulting to normal if it could
	 * not be determined
	 */
	private ProcessPriority getPriority(SelectorOutput selection) {
		ProcessPriority priority = null;
		
		String priorityString = message.getCommand().getParameterValue("priority");
		String className = message.getCommand().getParameterValue("prioritySelector");
		
		logger.debug("Priority value from message: " + priorityString);
		logger.debug("Priority selector class name: " + className);
		
		// if priority was specified in the command, attempt to use it
		if (priorityString != null && !priorityString.trim().equals("")) {
			try {
				priority = ProcessPriority.valueOf(priorityString.trim().toUpperCase());
			}
			catch (IllegalArgumentException iae) {
				logger.warn("Failed to get priority - " + priorityString + " is not a valid priority");
			}
		}
		else {
			// if priority was not specified, check for a priority selector class,
			// which, in turn, is used to determine the priority
			if (className != null && !className.trim().equals("")) {
				try {
					// Any failure to load or run the selector is logged, and the priority then
					// defaults to NORMAL.
					priority = getPrioritySelector(className).getPriority(selection, message);
					logger.debug("Priority selected by " + className + ": " + priority);
				} catch (Exception ex) {
					logger.warn("Failed to get priority - " + ex.getMessage(), ex);
				}
			}
		}
		
		// default to normal priority if none was specified
		if (priority == null) {
			logger.debug("Defaulting to normal priority");
			priority = ProcessPriority.NORMAL;			
		}
		
		return priority;
	}
	
	/**
	 * Each call builds a new ClientExtensionClassLoader rooted at "clientClassesDirectory", with
	 * this class's loader as parent. asSubclass throws if the class is not an IPrioritySelector,
	 * and newInstance needs a public no-argument constructor.
	 */
	private IPrioritySelector getPrioritySelector(String className) throws Exception {
		String clientClassesRootDir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
		ClassLoader classLoader = new ClientExtensionClassLoader(clientClassesRootDir, getClass().getClassLoader());
		Class<? extends IPrioritySelector> c = classLoader.loadClass(className).asSubclass(IPrioritySelector.class);
		return c.newInstance();
	}
	
	/**
	 * Unlike the selection variant, the value is not trimmed, so " normal " fails valueOf and the
	 * caller then uses NORMAL.
	 */
	private ProcessPriority getPriority() {
		ProcessPriority priority = null;
		String priorityString = message.getCommand().getParameterValue("priority");
		
		if (priorityString != null && priorityString.length() != 0) {
			try {
				priority = ProcessPriority.valueOf(priorityString.toUpperCase());
			}
			catch (IllegalArgumentException iae) {
				logger.warn("Failed to get priority - " + priorityString + " is not a valid priority");
			}
		}
		
		return priority;
	}
	
	/**
	 * Throws instead of returning null, so create() reports a missing template as an error
	 * response.
	 */
	private WorkflowTemplate getTemplate() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		String templateName = message.getCommand().getParameterValue("_template");
		ITemplateLoaderService templateLoaderService = (ITemplateLoaderService)registry.lookup(ITemplateLoaderService.class);
		WorkflowTemplate template = templateLoaderService.getTemplateByName(templateName);
		
		if (template == null) {
			throw new RuntimeException("Template not found - " + templateName);
		}
		
		return template;
	}
	
	/**
	 * Each payload entry becomes a process variable with its String value, and the map is widened
	 * to Object values to suit create.
	 */
	private Map<String, Object> getVariables() {
		Map<String, Object> var = new HashMap<String, Object>();
        Map<String, String> payloadEntries = message.getPayload().getAll();
        for (String entry : payloadEntries.keySet()) {
            var.put(entry, payloadEntries.get(entry));
        }
        
        return var;
	}		
}
