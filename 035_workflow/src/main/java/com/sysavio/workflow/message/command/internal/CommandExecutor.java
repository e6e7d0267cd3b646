/*
 * Turns a WorkflowMessage into a runnable command through plugin extensions and runs it.
 * getCommand matches the message's command name against the alias of each "command" extension and
 * builds that class with its plugin class loader, passing the message to the constructor. It may
 * then wrap the command in a command-specific decorator from the "decorator" extension point.
 * execute adds an outer wrap with the command aliased "decorator", if one exists, while
 * executeImmediate skips that layer. No state is kept between calls, and start and stop do
 * nothing.
 */
package com.sysavio.workflow.message.command.internal;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.command.CommandException;
import com.sysavio.workflow.message.command.CompositeCommand;
import com.sysavio.workflow.message.command.ICommand;
import com.sysavio.workflow.message.command.ICommandExecutor;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class CommandExecutor implements ICommandExecutor, Service {
	private static final String PLUGIN_ID = "com.sysavio.workflow.message"; //$NON-NLS-1$
	private static final String EXTENSION_POINT = "command"; //$NON-NLS-1$
	private static final String DECORATOR_EXTENSION_POINT = "decorator"; //$NON-NLS-1$
	private static final String DECORATOR_COMMAND = "decorator"; //$NON-NLS-1$
	private static final String THROTTLE_PARAMETER = "throttle"; //$NON-NLS-1$
	private static final String ALIAS_PARAMETER = "alias"; //$NON-NLS-1$
	private static final String CLASS_PARAMETER = "class"; //$NON-NLS-1$
	
	private static final Logger LOGGER = Logger.getLogger(CommandExecutor.class);
	
	@Override
	public WorkflowMessage execute(WorkflowMessage message) {
		WorkflowMessage response = null;
		long start = System.currentTimeMillis();
		ICommand cmd = getCommand(message);
		// getCommand either returns a command or throws, so cmd is not null here; its
		// CommandException leaves before the try below.
		LOGGER.debug("Time taken to getCommand[" + cmd.getClass().getName() + "] - time:" + (System.currentTimeMillis() - start));
		try {
			LOGGER.debug("Executing command : " + cmd.getClass().getSimpleName());
			start = System.currentTimeMillis();
			response = getDecoratedCommand(cmd).execute();
			LOGGER.debug("Time taken to getDecodedCommand.execute[" + cmd.getClass().getName() + "] - time:" + (System.currentTimeMillis() - start));
		} catch (CommandException e) {
			throw e;
		} catch (Exception e) {
			throw new CommandException("Error executing command for message " + message.getMessageUID(), e);
		}
	
		return response;	
	}
	
	
	/**
	 * Uses the same lookup as execute but without the outer "decorator" command, so only the
	 * command and its own decorator, if any, run.
	 */
	@Override
	public WorkflowMessage executeImmediate(WorkflowMessage message) {
		WorkflowMessage response = null;
		ICommand cmd = getCommand(message);
		try {
			LOGGER.debug("Executing command : " + cmd.getClass().getSimpleName());
			response = cmd.execute();
		} catch (CommandException e) {
			throw e;
		} catch (Exception e) {
			throw new CommandException("Error executing command for message " + message.getMessageUID(), e);
		}
		
		return response;
	}

	@Override
	public String getServiceName() {
		return "Command Executor";
	}

	@Override
	public void start() { }

	@Override
	public void stop() { }

	
	private ICommand getCommand(WorkflowMessage message) {
		ICommand cmd = null;
		// A message without a command resolves through WPCLCommand.NULL's name, so it still needs
		// an extension with that alias or the lookup throws.
		WPCLCommand command = WPCLCommand.NULL;
		if (message.getCommand() != null) {
			command = message.getCommand();
		}
		try {
			Extension extension = getCommandExtension(command.getName());
			cmd = createCommand(extension, message);
			
			// A decorator is chosen when its "extension-id" parameter matches this command
			// extension's id, ignoring case. When none matches, the command is returned unwrapped.
			Extension decoratorExtension = getCommandDecoratorExtension(extension);
			if (decoratorExtension == null) {
				return cmd;
			}
			return createCompositeCommand(decoratorExtension, cmd);
		} catch (CommandException e) {
			throw e;
		} catch (Exception e) {
			throw new CommandException("Could not get command for message " + message.getMessageUID(), e);
		}
	}
	
	
	private Extension getCommandDecoratorExtension(Extension e) {
		PluginManager pm = Platform.getPlatform().getPluginManager();
		ExtensionPoint point = pm.getRegistry().getExtensionPoint(PLUGIN_ID, DECORATOR_EXTENSION_POINT);
		
		for (Extension extension : point.getAvailableExtensions()) {
			Extension.Parameter param = extension.getParameter("extension-id"); //$NON-NLS-1$
			
			// Decorator extensions that lack an extension-id parameter are skipped; the first one
			// that matches wins.
			if (param == null) {
				continue;
			}
			
			if (e.getId().equalsIgnoreCase(param.valueAsString())) {
				return extension;
			}
		}
		
		return null;
	}
	
	
	private ICommand createCommand(Extension extension, WorkflowMessage message) throws Exception {
		String className = extension.getParameter(CLASS_PARAMETER).valueAsString();
		PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
		PluginManager pm = Platform.getPlatform().getPluginManager();
		Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
		// The command class needs a public constructor taking a WorkflowMessage; otherwise
		// getConstructor throws and getCommand wraps the error in a CommandException.
		Constructor<?> ctor = clazz.getConstructor(new Class[] {WorkflowMessage.class});
		ICommand command = (ICommand) ctor.newInstance(new Object[] {message});
		
		// The throttle flag is set only on AbstractCommand subclasses and only when the extension
		// declares the parameter; otherwise the command keeps its own default.
		if (command instanceof AbstractCommand) {
			Extension.Parameter parameter = extension.getParameter(THROTTLE_PARAMETER);
			if (parameter != null) {
				AbstractCommand.class.cast(command).setThrottle(parameter.valueAsBoolean());
			}
		}
		
		return command;
	}
	
	
	private ICommand getDecoratedCommand(ICommand decoratee) throws Exception {
		// getCommandExtension throws CommandException, rather than returning null, when no
		// extension has the "decorator" alias; the command then runs undecorated.
		Extension extension;
		try {
			extension = getCommandExtension(DECORATOR_COMMAND);
		} catch (CommandException ce) {
			return decoratee;
		}
		if (extension == null) {
			return decoratee;
		}
		return createCompositeCommand(extension, decoratee);
	}
	
	
	/**
	 * The decorator class must be a CompositeCommand with a public constructor taking an ICommand,
	 * which receives the command being wrapped.
	 */
	private CompositeCommand createCompositeCommand(Extension extension, ICommand decoratee) throws Exception {
		String className = extension.getParameter(CLASS_PARAMETER).valueAsString();
		PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
		PluginManager pm = Platform.getPlatform().getPluginManager();
		Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
		Constructor<?> ctor = clazz.getConstructor(new Class[] {ICommand.class});
		return (CompositeCommand) ctor.newInstance(new Object[] {decoratee});
	}
	
	
	/**
	 * Aliases are compared ignoring case, and the first matching extension, in the order the
	 * registry returns them, is used, so a duplicate alias hides later ones. No match throws
	 * CommandException rather than returning null.
	 */
	private Extension getCommandExtension(String name) {
		PluginManager pm = Platform.getPlatform().getPluginManager();
		ExtensionPoint point = pm.getRegistry().getExtensionPoint(PLUGIN_ID, EXTENSION_POINT);
		
		for (Extension extension : point.getAvailableExtensions()) {
			Extension.Parameter parameter = extension.getParameter(ALIAS_PARAMETER);
			
			if (name.equalsIgnoreCase(parameter.valueAsString())) {
				return extension;
			}
		}
		
		throw new CommandException("Command not found: " + name); //$NON-NLS-1$
	}
	
}
