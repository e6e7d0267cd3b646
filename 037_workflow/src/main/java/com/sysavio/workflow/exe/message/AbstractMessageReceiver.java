package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IMessageQueueService;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;

/**
 * This class provides a mechanism for handling message that originate from a
 * destination server.
 * 
 */
public abstract class AbstractMessageReceiver extends AbstractMessageHandler {
  private static final long serialVersionUID = 1L;

  protected String receive;

  private static final Logger LOGGER = Logger
      .getLogger(AbstractMessageReceiver.class);

  /**
   * Default constructor.
   */
  protected AbstractMessageReceiver() {
  }

  /**
   * Receive a message.
   * 
   * @param context
   *          the execution context
   */
  protected void start(ExecutionContext context) {
    WorkflowMessage response = null;

    // receive asynchronous response and process
    response = receive(context);
    // The failure is logged before validate, so a nack response is still recorded before it
    // throws.
    logResourceFailure(response, context);

    // process any errors
    validate(response);

    // copy response variables to process
    copy(response, context);
  }

  /**
   * Receive the response message. Throw an ActionException if the message
   * queue is unavailable or cannot be read.
   * 
   * @param context
   *          the execution context
   * 
   * @return the response
   */
  protected WorkflowMessage receive(ExecutionContext context) {
    WorkflowMessage message = null;

    Token token = context.getToken();
    IMessageQueueService messageQueue = (IMessageQueueService) ServiceRegistry.getDefault().lookup(IMessageQueueService.class);
    // Each token has its own queue; null means no queue was set up for this token.
    BlockingQueue<WorkflowMessage> messageQueueI = messageQueue.getQueue(token);

    if (messageQueueI == null) {
      throw new ActionException(token + ", message queue unavailable");
    } else {
      try {
        long lastCalled = System.currentTimeMillis();

        // blocks until a message arrives
        message = (messageQueueI.take());
        LOGGER.debug("Time taken to IMessageQueueService.queue().take() - time:" + (System.currentTimeMillis() - lastCalled) + " token:" + token.getId());
        LOGGER.info(token + " received async response: "
            + message.getMessageUID());
      } catch (Exception e) {
        LOGGER.warn("Catch an Execution", e);
        // The cause is logged and attached; interruption also keeps the thread's interrupt status.
        if (e instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        throw new ActionException(token + ", error reading from message queue", e);
      }
    }
    return message;
  }

  /**
   * Validate the response message. Throw an ActionException if the response
   * is a nack.
   * 
   * @param response
   *          the response
   */
  protected void validate(WorkflowMessage response) {
    if (response.getType() == WorkflowMessage.MessageType.nack) {
      ActionException e = null;
      Object o = response.getParameterValue("error-message");

      if (o instanceof String) {
        e = new ActionException(ErrorCategory.NACK.name(), new Exception(
            (String) o));
      } else {
        e = new ActionException(ErrorCategory.NACK.name());
      }

      e.setProperty("message", response);
      throw e;
    }
  }

  /**
   * Get the variables.
   * 
   * @param context
   *          the execution context
   * 
   * @return the variables
   */
  @SuppressWarnings("unchecked")
  protected Collection<TaskVariable> getVariables(ExecutionContext context) {
    Collection<TaskVariable> variables = new ArrayList<TaskVariable>();
    // Assumes the token rests on a TaskNode; any other node type fails with a ClassCastException.
    TaskNode taskNode = (TaskNode) context.getToken().getNode();
    Set<Task> tasks = taskNode.getTasks();

    if (tasks != null && !tasks.isEmpty()) {
      // Only one task is used; with several tasks, which one comes first depends on the set's
      // iteration order.
      Task task = tasks.iterator().next();

      return task.getTaskController().getVariableAccesses();
    }

    return variables;
  }

  /**
   * Copy response variables to process.
   * 
   * @param response
   *          the response
   * @param context
   *          the execution context
   */
  protected void copy(WorkflowMessage response, ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);

    WorkflowProcess process = (WorkflowProcess) context.getToken().getProcessInstance();

    synchronized (context.getContextInstance()) {
      for (TaskVariable variable : variables) {
        if (variable.isWritable()) {
          String name = variable.getVariableName();
          // Unlike the emitter, values are copied untrimmed; a null from both lookups is still
          // written to the variable.
          Object value = response.getParameterValue(variable.getMappedName());

          if (value == null && response.getCommand() != null) {
            value = response.getCommand().getParameterValue(
                variable.getMappedName());
          }

          LOGGER.debug("Writing variable " + name + " value " + value
              + " to process " + process);
          setContextVariable(context, variable, name, value);
        }
      }
    }
  }
}
