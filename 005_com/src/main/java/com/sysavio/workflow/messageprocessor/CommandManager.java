/*
 * Turns a workflow message into a command by reflection and runs it wrapped in a decorator. Both
 * class names come from the resource bundle named after this package plus ".command". The
 * message's command name, lower-cased, is the key for the command class, and the key "decorator"
 * names the wrapper class. createAndExecute calls getCommand, wraps the result through
 * getDecoratedCommand and executes the wrapper, so each command runs through the decorator.
 * Failures surface as CommandException.
 */
package com.sysavio.workflow.messageprocessor;

import com.sysavio.workflow.message.WPCLCommand;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.command.ICommand;
import com.sysavio.workflow.util.ExtensionClassLoaderUtil;

import java.lang.reflect.Constructor;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;

public class CommandManager
{
  private static Logger logger = Logger.getLogger(CommandManager.class);

  private static final String BUNDLE_NAME = CommandManager.class.getPackage().getName() + ".command";

  public static WorkflowMessage createAndExecute(WorkflowMessage message)
  {
    WorkflowMessage response = null;

    ICommand cmd = getCommand(message);

    try
    {
      logger.debug("Executing command : " + cmd.getClass().getSimpleName());
      response = getDecoratedCommand(cmd).execute();
    }
    catch (CommandException e)
    {
      // A CommandException from the decorator or command passes through unchanged, and only other
      // exceptions are wrapped with the message uid.
      throw e;
    }
    catch (Exception e)
    {
      throw new CommandException("Error executing command for message " + message.getMessageUID(), e);
    }

    return response;
  }

  public static ICommand getCommand(WorkflowMessage message)
  {
    ICommand cmd = null;

    // A message with no command falls back to NULL, so its bundle key is that constant's
    // lower-cased name.
    WPCLCommand command = WPCLCommand.NULL;
    if (message.getCommand() != null)
    {
      command = message.getCommand();
    }

    try
    {
      String className = ResourceBundle.getBundle(BUNDLE_NAME).getString(command.getName().toLowerCase());

      Class<?> clazz = ExtensionClassLoaderUtil.loadClass(className);
      // The command class needs a public constructor taking a WorkflowMessage, and the decorator
      // class needs one taking an ICommand.
      Constructor ctor = clazz.getConstructor(new Class[] {WorkflowMessage.class});
      cmd = (ICommand) ctor.newInstance(new Object[] {message});
    }
    catch (Exception e)
    {
      throw new CommandException("Could not get command for message " + message.getMessageUID(), e);
    }

    return cmd;
  }

  private static ICommand getDecoratedCommand(ICommand command)
  {
    ICommand cmd = null;

    try
    {
      String className = ResourceBundle.getBundle(BUNDLE_NAME).getString("decorator");

      Class<?> clazz = ExtensionClassLoaderUtil.loadClass(className);
      Constructor ctor = clazz.getConstructor(new Class[] {ICommand.class});
      cmd = (ICommand) ctor.newInstance(new Object[] {command});
    }
    catch (Exception e)
    {
      throw new CommandException("Failed to load decorator", e);
    }

    return cmd;
  }
}
