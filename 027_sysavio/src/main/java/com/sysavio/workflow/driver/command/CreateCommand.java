/*
 * Turns a create command message into one or more started workflow processes. When the command
 * names a template in the _template parameter, the single process is built from that template and
 * the response carries a key for its root token. Otherwise a template selector class, named by the
 * selector parameter, returns selection keys, and each key is resolved to a template and started
 * on its own. Both paths pick a priority from the priority parameter, accepting legacy names or
 * enum constants and falling back to P10. Both also send a message log event before starting the
 * root token.
 */
package com.sysavio.workflow.driver.command;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.graph.IProcessFactory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.internal.CreateIdExistedException;
import com.sysavio.workflow.driver.message.selector.TemplateSelectorFactory;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.message.IMessageKey;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.event.WorkflowMessageLogEvent;
import com.sysavio.workflow.message.util.DefaultMessageKeyGenerator;
import com.sysavio.workflow.messageprocessor.templateselector.IPrioritySelector;
import com.sysavio.workflow.messageprocessor.templateselector.ITemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.util.ClientExtensionClassLoader;

import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jbpm.JbpmConfiguration;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Command impl for handling command message type command
 */
public class CreateCommand extends AbstractCommand {

	private static final long serialVersionUID = -6221292298045535365L;

	private static final Logger LOGGER = Logger.getLogger(CreateCommand.class);

	private static final String NEW_LINE = System.getProperty("line.separator");

	public CreateCommand(WorkflowMessage message) {
		super(message);
	}

	/**
	 * The _template parameter takes precedence: when it is present, the selector and
	 * prioritySelector parameters are never read.
	 */
	@Override
	public WorkflowMessage execute() {
		if (message.getCommand().getParameterValue("_template") != null) {
			return create();
		} else {
			// call the template selector
			TemplateSelectorFactory factory = TemplateSelectorFactory.createInstance();
			String className = message.getCommand().getParameterValue("selector");
			try {
				// Get the template selection key and template keys (if set)
				// from the template selector instance
				ITemplateSelector selector = factory.getTemplateSelector(className);
				LOGGER.debug("Template selector class name: " + selector.getClass().getName());
				Collection<SelectorOutput> selections = selector.selectTemplates(message);

				// A null collection is an error, but an empty one reaches the success branch
				// without starting any process.
				if (selections == null)
					throw new TemplateSelectionException("No templates were selected");
				else {
					String errors = "Failed to create work order for key(s):" + NEW_LINE;
					boolean failed = false;
					// Each selection is created independently, so a failure is recorded and the
					// loop goes on. Processes started for other keys keep running even when the
					// overall response is an error. With keys A and B where B has no template, A
					// is started and the error text lists only B.
					for (SelectorOutput selection : selections) {
						try {
							create(selection);
						} catch (Exception t) {
							failed = true;
							errors += selection.getSelectionKey() + " - " + t.getMessage() + NEW_LINE;
							LOGGER.error("Failed to instantiate Work Order for message [" + message.getMessageUID()
									+ "]", t);
						}
					}
					if (failed)
						return createErrorResponse(errors);
					else {
						// Unlike the _template path, this response gets no key, because several
						// processes may have been started.
						WorkflowMessage response = createSuccessResponse();
						response.setPayload(message.getPayload());
						return response;
					}
				}
			} catch (TemplateSelectionException e) {
				LOGGER.error("Failed to instantiate Work Order for message [" + message.getMessageUID() + "]", e);
				return createErrorResponse("Failed to create work order(s): " + e.getMessage());
			}
		}
	}

	/**
	 * Throws when the selector gave no key or no template matches it; execute catches these for
	 * each selection.
	 */
	private void create(SelectorOutput selection) throws Exception {
		String key = selection.getSelectionKey();
		if (key == null)
			throw new TemplateSelectionException("Template selector did not specify a key");

		LOGGER.debug("Selection key: " + key);
		ServiceRegistry registry = ServiceRegistry.getDefault();
		IProcessManagerService service = registry.lookup(IProcessManagerService.class);

		ITemplateService ts = registry.lookup(ITemplateService.class);
		ProcessDefinition definition = ts.getTemplateBySelectorKey(key);
		if (definition == null)
			throw new DriverRuntimeException("Failed to find template for selector key " + key);

		ProcessPriority priority = getPriority(selection);
		Map<String, Object> variables = selection.getTemplateVariables();

		// The factory is the object registered in the jBPM configuration as jbpm.process.factory,
		// and the message's create id is handed to it unchanged.
		IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
		WorkflowProcess process = factory.create(getCreateId(), definition, priority, variables);
		CustomToken token = process.getRootToken();
		LOGGER.info("[Process] " + token + ", template " + definition.getName() + ", selection key: " + key);

		// The event is sent with send rather than sendAsync and before start, so it is dispatched
		// for the start state before the token begins moving.
		DefaultMediator.getInstance().send(
				new WorkflowMessageLogEvent(token, definition.getStartState(), true, message));

		service.start(token);
	}

	/**
	 * A duplicate create id gives a plain error response with no stack trace logged. Every other
	 * failure, including an unknown template, is logged and reported as "Failed to create work
	 * order".
	 */
	private WorkflowMessage create() {
		WorkflowMessage response;
		try {
			ProcessPriority priority = getPriority();
			WorkflowTemplate template = getTemplate();
			Map<String, Object> variables = message.getParameters();
			ServiceRegistry registry = ServiceRegistry.getDefault();
			IProcessManagerService service = registry.lookup(IProcessManagerService.class);
			IProcessFactory factory = (IProcessFactory) JbpmConfiguration.Configs.getObject("jbpm.process.factory");
			WorkflowProcess process = factory.create(getCreateId(), template, priority, variables);
			CustomToken token = process.getRootToken();
			DefaultMediator.getInstance().send(
					new WorkflowMessageLogEvent(token, template.getStartState(), true, message));
			service.start(token);
			response = createSuccessResponse();
			// The key is generated from the root token, so the caller gets an identifier for the
			// new process.
			response.setKey(generateKey(token));
			response.setPayload(message.getPayload());
		} catch (CreateIdExistedException e) {
			String errorMsg = "Failed to create Work Order for message [" + message.getMessageUID()
					+ "] due to create id[" + e.getCreateId() + "] is existed";
			response = createErrorResponse(errorMsg);
		} catch (Exception e) {
			LOGGER.error("Failed to instantiate Work Order for message [" + message.getMessageUID() + "]", e);
			response = createErrorResponse("Failed to create work order: " + e.getMessage());
		}

		return response;
	}

	private String getCreateId() {
		return message.getCreateId();
	}

	/**
	 * An explicit priority parameter wins over a prioritySelector class. Blank values count as
	 * unset, and a selector that fails to load or answer is only logged, leaving the default P10.
	 */
	private ProcessPriority getPriority(SelectorOutput selection) {
		ProcessPriority priority = null;

		String priorityValue = message.getCommand().getParameterValue("priority");
		String className = message.getCommand().getParameterValue("prioritySelector");
		LOGGER.debug("Priority value from message: " + priorityValue);
		LOGGER.debug("Priority selector class name: " + className);

		// If the priority parameter was set, then use this
		if (priorityValue != null && !priorityValue.trim().equals("")) {
			// Example: " high " is trimmed to "high", then uppercased to HIGH in the switch,
			// giving P5.
			priority = convertLegacyPriority(priorityValue.trim());
		}

		// If the prioritySelector parameter was set, use this to get the priority
		// if it has not been set yet
		else if (className != null && !className.trim().equals("")) {
			try {
				priority = convertLegacyPriority(getPrioritySelector(className).getPriority(selection, message)
						.toString());
				LOGGER.debug("Priority selected by " + className + ": " + priority);
			} catch (Exception e) {
				LOGGER.warn("Failed to get priority - " + e.getMessage(), e);
			}
		}

		// If it is still null, then default to NORMAL
		if (priority == null) {
			LOGGER.debug("Defaulting to priority P10");
			priority = ProcessPriority.P10;
		}

		return priority;
	}

	/**
	 * Only the switch comparison is uppercased; the default branch passes the original text. Enum
	 * names are therefore case-sensitive: "P5" gives P5, while "p5" falls back to P10.
	 */
	private ProcessPriority convertLegacyPriority(String priorityValue) {
		ProcessPriority priority;
		switch (priorityValue.toUpperCase()) {
		case "LOWEST":
			priority = ProcessPriority.P20;
			break;
		case "LOW":
			priority = ProcessPriority.P15;
			break;
		case "NORMAL":
			priority = ProcessPriority.P10;
			break;
		case "HIGH":
			priority = ProcessPriority.P5;
			break;
		case "HIGHEST":
			priority = ProcessPriority.P1;
			break;
		default:
			priority = parsePriority(priorityValue);
		}
		return priority;
	}

	/**
	 * Starts at P10 so that an unknown name is logged and still yields a usable priority.
	 */
	private ProcessPriority parsePriority(String priorityValue) {
		ProcessPriority priority = ProcessPriority.P10;
		try {
			priority = ProcessPriority.valueOf(priorityValue);
		} catch (IllegalArgumentException e) {
			LOGGER.warn("Failed to get priority - " + priorityValue + " is not a valid priority", e);
		}
		return priority;
	}

	/**
	 * A new class loader is built on each call, reading classes from the clientClassesDirectory
	 * property with this class's loader as parent. asSubclass throws ClassCastException for a
	 * class that is not an IPrioritySelector, and newInstance needs an accessible no-argument
	 * constructor. getPriority(selection) catches all of these.
	 */
	private IPrioritySelector getPrioritySelector(String className) throws Exception {
		String dir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
		ClassLoader ld = new ClientExtensionClassLoader(dir, getClass().getClassLoader());
		Class<? extends IPrioritySelector> clazz = ld.loadClass(className).asSubclass(IPrioritySelector.class);
		return clazz.newInstance();
	}

	private ProcessPriority getPriority() {
		// Unlike the selector path, a blank value is not taken as unset here; "  " still ends as P10
		// through the parse fallback.
		String s = message.getCommand().getParameterValue("priority");
		if ((s == null) || s.length() == 0) {
			return ProcessPriority.P10;
		}
		ProcessPriority priority = convertLegacyPriority(s.trim());
		return priority;
	}

	/**
	 * The RuntimeException is caught by create(), so the reply reads "Failed to create work order:
	 * Template not found - name".
	 */
	private WorkflowTemplate getTemplate() {
		ServiceRegistry registry = ServiceRegistry.getDefault();
		String templateName = message.getCommand().getParameterValue("_template");
		ITemplateService ts = registry.lookup(ITemplateService.class);
		WorkflowTemplate template = ts.getTemplateByName(templateName);
		if (template == null) {
			throw new RuntimeException("Template not found - " + templateName);
		}
		return template;
	}

	private IMessageKey generateKey(CustomToken token) {
		DefaultMessageKeyGenerator keyGenerator = new DefaultMessageKeyGenerator();
		return keyGenerator.generate(token);
	}
}
