package com.sysavio.workflow.message.command.internal;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.message.queue.RejectExecutionMessageExecption;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.command.CommandException;
import com.sysavio.workflow.message.command.CommandNotFoundException;
import com.sysavio.workflow.message.command.CompositeCommand;
import com.sysavio.workflow.message.command.ICommand;
import com.sysavio.workflow.message.command.ICommandExecutor;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;
import org.springframework.util.Assert;

/**
 * Provides command execution.
 *
 */
public class CommandExecutor implements ICommandExecutor, Service {
	
	/** Plugin Id has to be same as described in plugin.xml file. Otherwise plugin registry information cannot get loaded. */
	private static final String PLUGIN_ID = "com.sysavio.workflow.message";
	/** Extension point name. */
	private static final String EXTENSION_POINT = "command";
	/** Extension point name for command decorators. */
	private static final String DECORATOR_EXTENSION_POINT = "decorator";
	/** Alias name for default command decorator. */
	private static final String DECORATOR_COMMAND = "decorator";
	/** Parameter name for command throttle. */
	private static final String THROTTLE_PARAMETER = "throttle";
	/** Parameter name for command alias. */
	private static final String ALIAS_PARAMETER = "alias";
	/** Parameter name for class name. */
	private static final String CLASS_PARAMETER = "class";
	
	private static final Logger LOGGER = Logger.getLogger(CommandExecutor.class);

	/** Executes the command for the given message, wrapped by the default decorator. */
	@Override
	public WorkflowMessage execute(WorkflowMessage message) {
		WorkflowMessage response = null;
		long timeStart = System.currentTimeMillis();
		// Failures in getCommand occur outside the try, so they propagate unwrapped. A missing
		// command reaches the caller as RejectExecutionMessageExecption.
		ICommand cmd = getCommand(message);
		LOGGER.debug("Time taken to getCommand["+cmd.getClass().getName()+"] - time:"+(System.currentTimeMillis() - timeStart));
		try {
			LOGGER.debug("Executing command : "+cmd.getClass().getSimpleName());
			timeStart = System.currentTimeMillis();
			response = getDecoratedCommand(cmd).execute();
			LOGGER.debug("Time taken to getDecodedCommand.execute["+cmd.getClass().getName()+"] - time:"+(System.currentTimeMillis() - timeStart));
		} catch (CommandException cmde) {
			// Can happen when Command decorator throws same exception.
			throw cmde;
		} catch (Exception e) {
			// Any other failure is wrapped once, with the message UID.
			throw new CommandException("Error executing command for message " 
						+ message.getMessageUID(), e);
        }
		return response;
	}
	
	@Override
	public WorkflowMessage executeImmediate(WorkflowMessage message) {
		WorkflowMessage response = null;
		ICommand cmd = getCommand(message);
		Assert.notNull(cmd, "Cannot find command by name:" + message.getCommandName() + " for messagee:" + message);
		try {
			LOGGER.debug("Executing command : "+cmd.getClass().getSimpleName());
			// Unlike execute, the default "decorator" wrapper is not applied here. A per-command
			// decorator from getCommand still is.
			response = cmd.execute();
			LOGGER.debug("Got response for command execution:" + response);
		} catch (CommandException cmde) {
			// Can happen when Command decorator throws same exception.
			throw cmde;
		} catch (Exception e) {
			throw new CommandException("Error executing command for message " 
						+ message.getMessageUID(), e);
        }
		return response;
	}

	
	/** Service Implmentation. **/
	
	/** Implementation provided by Service interface. */
	@Override
	public String getServiceName() {
		return "Command Executor";
	}

	/** Implementation provided by Service interface. This is empty. */
	@Override
	public void start() {}

	/** Implementation provided by Service interface. This is empty. */
	@Override
	public void stop() {}
	
	/** Gets command for given message. */
	private ICommand getCommand(WorkflowMessage message) {
		ICommand cmd = null;
		// A message without a command falls back to WPCLCommand.NULL, so the lookup uses that name
		// instead of failing on null.
		WPCLCommand command = WPCLCommand.NULL;
		if (message.getCommand() != null) {
			command = message.getCommand();
		}
		
		try {
			Extension extension = null;
			extension = getCommandExtension(command.getName());
			cmd = createCommand(extension, message);
			// A per-command decorator is optional. When one is found it wraps the command before
			// the default decorator does.
			Extension decoratorExtension = getCommandDecoratorExtension(extension);
			if (decoratorExtension == null) {
				return cmd;
			} else {
				return createCompositeCommand(decoratorExtension, cmd);
			}
		} catch (CommandNotFoundException cmdnfe) {
			// createCommand turns every construction failure into CommandNotFoundException, so a
			// class that fails to load or instantiate is rejected like an unknown alias.
			throw new RejectExecutionMessageExecption(cmdnfe.getMessage());
		} catch (CommandException cmde) {
			// Can happen when Command decorator throws same exception.
			throw cmde;
		} catch (Exception e) {
			throw new CommandException("Could not get command for message " 
						+ message.getMessageUID(), e);
        }
		
	}

	/** Gets command decorator extension for given command extension. */
	private Extension getCommandDecoratorExtension(Extension e) {
		PluginManager pm = Platform.getPlatform().getPluginManager();
		ExtensionPoint point = pm.getRegistry().getExtensionPoint(
				PLUGIN_ID, DECORATOR_EXTENSION_POINT);
		for (Extension extension : point.getAvailableExtensions()) {
			// Decorator extensions are tied to a command through their "extension-id" parameter;
			// entries without it are skipped.
			Extension.Parameter param = extension.getParameter("extension-id");
			if (param == null) {
				continue;
			}
			
			// Case-insensitive match on the command extension id; the first matching decorator
			// wins.
			if (e.getId().equalsIgnoreCase(param.valueAsString())) {
				return extension;
			}
		}
		return null;
	}

	/** Creates ICommand implementation object for given extension. */
	private ICommand createCommand(Extension extension, WorkflowMessage message) {
		ICommand command = null;
		try {
			String className = extension.getParameter(CLASS_PARAMETER).valueAsString();
			PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
			PluginManager pm = Platform.getPlatform().getPluginManager();
			// Loaded through the declaring plugin's class loader, so the class resolves against
			// that plugin's classpath.
			Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
			// Command classes need a public constructor taking exactly one WorkflowMessage.
			Constructor<?> ctor = clazz.getConstructor(new Class[] {WorkflowMessage.class});
			command = (ICommand) ctor.newInstance(new Object[] {message});
			// Check if there exists a Throttle attribute for the extension parameter.
			if (command instanceof AbstractCommand) {
			    // The throttle parameter is optional; when absent, the command keeps its own
			    // default flag.
			    Extension.Parameter parameter = extension.getParameter(THROTTLE_PARAMETER);
			        if(parameter != null ) {
			            AbstractCommand.class.cast(command).setThrottle(parameter.valueAsBoolean());            
			        }
			    }
		} catch (Exception e) {
			// Guards the error text only; a null message still ends in CommandNotFoundException.
			String commandName = (message == null) ? "Unknown Command" : message.getCommandName();
			LOGGER.error("Failed to create Command Object:", e);
			throw new CommandNotFoundException("Cannot create Command[" + commandName + "]", commandName);
		}
		return command;
	}

	/** Returns decorated command, if any. */
	private ICommand getDecoratedCommand(ICommand decoratee) throws Exception {
		// The default wrapper is whatever command is registered under the alias "decorator".
		Extension extension;
		try {
			extension = getCommandExtension(DECORATOR_COMMAND);
		} catch (CommandNotFoundException cmdnfe) {
			return decoratee;
		}
		if (extension == null) {
			return decoratee;
		}
		return createCompositeCommand(extension, decoratee);
	}

	/** Creates ICommand implementation object for given extension. */
	private CompositeCommand createCompositeCommand(Extension extension, ICommand decoratee) throws Exception {
		String className = extension.getParameter(CLASS_PARAMETER).valueAsString();
		PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
		PluginManager pm = Platform.getPlatform().getPluginManager();
		Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
		// Decorator classes need a public constructor taking one ICommand and must extend
		// CompositeCommand, or the cast below fails.
		Constructor<?> ctor = clazz.getConstructor(new Class[] {ICommand.class});
		return (CompositeCommand) ctor.newInstance(new Object[] {decoratee});
	}
	

	/** Gets command extension for given command alias name. */
	private Extension getCommandExtension(String name) {
		PluginManager pm = Platform.getPlatform().getPluginManager();
		ExtensionPoint point = pm.getRegistry().getExtensionPoint(
				PLUGIN_ID, EXTENSION_POINT);
		for (Extension extension : point.getAvailableExtensions()) {
			Extension.Parameter parameter = extension.getParameter(ALIAS_PARAMETER);
			// Aliases match case-insensitively, and the first matching extension in registry order
			// wins.
			if (name.equalsIgnoreCase(parameter.valueAsString())) {
				return extension;
			}
		}
		// Never returns null; an unknown alias always ends here.
		throw new CommandNotFoundException("Command[" + name + "] not found in Plugin.xml: ", name);
	}

}
