/*
 * Turns a workflow message into an executable command through the plugin registry. The message's
 * command name is matched against the "alias" parameter of extensions under the "command"
 * extension point of the message plugin. The matched extension's class is loaded through its
 * declaring plugin's class loader and built with the message. Before execution, an extension
 * aliased "decorator", if one exists, is built around the command. Other exceptions from lookup,
 * construction or execution are wrapped in a CommandException, while existing CommandExceptions
 * pass through unchanged.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.core.lifecycle.Platform;
import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.AbstractCommand;
import com.sysavio.workflow.message.command.CommandException;
import com.sysavio.workflow.message.command.ICommand;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

public class CommandManager {

    private static Logger logger = Logger.getLogger(CommandManager.class);
    private static final String PLUGIN_ID = "com.sysavio.workflow.message";
    
    /**
     * Creates the appropriate command given the message and executes it through the decorator,
     * returning the message produced by the execution. Throws a CommandException if the command
     * cannot be created or its execution fails with an exception.
     */
    public static WorkflowMessage createAndExecute(final WorkflowMessage message) {
        WorkflowMessage response = null;
        
        // This call sits outside the try block because getCommand already throws only
        // CommandException.
        ICommand cmd = getCommand(message);
        
        try {
            
            logger.debug("Executing command : " + cmd.getClass().getSimpleName());

            response = getDecoratedCommand(cmd).execute();
        }
        catch(CommandException cex) {
            // Rethrown as-is so an existing CommandException is not wrapped a second time.
            throw cex;
        }
        catch(Exception e) {
            throw new CommandException("Error executing command for message " + message.getMessageUID(), e);
        }
        
        return response;
    }

    /**
     * Creates the appropriate command given the message.
     */
    public static ICommand getCommand(final WorkflowMessage message) {
        ICommand cmd = null;

        // A message without a command falls back to WPCLCommand.NULL, so the lookup uses that
        // constant's name instead of failing on a null command.
        WPCLCommand command = WPCLCommand.NULL;
        if(message.getCommand() != null) {
            command = message.getCommand();
        }
        
        try {
            Extension extension = getCommandExtension(command.getName());
            if(extension == null) {
                throw new CommandException("Command not found: " + command.getName());
            }
            
            cmd = createCommand(extension, message);
            
        }
        catch(CommandException cex) {
            throw cex;
        }
        catch(Exception e) {
            throw new CommandException("Could not get command for message " + message.getMessageUID(), e);
        }        
        
        return cmd;
    }
    
    private static ICommand createCommand(Extension extension, WorkflowMessage message) throws Exception {
        
        // The extension must declare a "class" parameter naming a class with a public constructor
        // taking a WorkflowMessage; otherwise getConstructor throws, and getCommand wraps the
        // error.
        String className = extension.getParameter("class").valueAsString();
        PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
        
        PluginManager pm = Platform.getPlatform().getPluginManager();
        
        // Loading through the declaring plugin's class loader lets the command class live in a
        // plugin other than this one.
        Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
        Constructor ctor = clazz.getConstructor(WorkflowMessage.class);
        
        ICommand command = (ICommand)ctor.newInstance(message);
        
        // Throttling applies only to AbstractCommand subclasses; without a "throttle" parameter
        // the command keeps its own default.
        if(command instanceof AbstractCommand) {
            Extension.Parameter parameter = extension.getParameter("throttle");
            if(parameter != null) {
                AbstractCommand.class.cast(command).setThrottle(parameter.valueAsBoolean());
            }            
        }
        
        return command;
    }
    
    private static ICommand getDecoratedCommand(ICommand decoratee) throws Exception{
        // The decorator is looked up by alias in the same command extension point; without one,
        // the command runs undecorated.
        Extension extension = getCommandExtension("decorator");
        
        if(extension == null) {
            return decoratee;
        }
        
        String className = extension.getParameter("class").valueAsString();
        PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
        
        PluginManager pm = Platform.getPlatform().getPluginManager();
        
        Class<?> clazz = pm.getPluginClassLoader(desc).loadClass(className);
        // The decorator class needs a public constructor taking an ICommand, and a new decorator
        // instance wraps each command.
        Constructor ctor = clazz.getConstructor(ICommand.class);
        
        return (ICommand)ctor.newInstance(decoratee);
    }
    
    private static Extension getCommandExtension(String name) {
        
        PluginManager pm = Platform.getPlatform().getPluginManager();
        ExtensionPoint point = pm.getRegistry().getExtensionPoint(PLUGIN_ID, "command");
        
        // Every available extension is scanned on each lookup, since nothing is cached.
        for(Extension extension : point.getAvailableExtensions()) {
            
            Extension.Parameter param = extension.getParameter("alias");
            // Aliases match ignoring case, and the first matching extension wins. If no alias
            // matches, null is returned.
            if(name.equalsIgnoreCase(param.valueAsString())) {
                return extension;
            }
        }
        
        return null;
    }
}
