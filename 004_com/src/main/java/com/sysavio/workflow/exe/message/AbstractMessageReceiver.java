package com.sysavio.workflow.exe.message;

import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.exe.AbstractAction;
import com.sysavio.workflow.exe.ActionException;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.queue.MessageQueueService;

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
 * Abstract base class for receiving messages from a resource that is
 * asynchronously sending requests to the workflow engine.
 * 
 */
public abstract class AbstractMessageReceiver extends AbstractAction {
  protected String receive;
  private static final Logger logger = Logger
      .getLogger(AbstractMessageReceiver.class);

  protected AbstractMessageReceiver() {
  }

  @Override
  protected void start(final ExecutionContext context) {
    // Validation comes before copy, so a nack writes no variables.
    WorkflowMessage response = receive(context);
    validate(response);
    copy(response, context);
  }

  /**
   * Waits for a message on the message queue of the current token.
   * 
   * @param context
   *          the execution context
   * @return the received message
   */
  protected WorkflowMessage receive(ExecutionContext context) {
    WorkflowMessage message = null;

    // get the current token
    Token token = context.getToken();

    // get a reference to the queue
    BlockingQueue<WorkflowMessage> queue =
        MessageQueueService.getService().getQueue(token);

    // no queue for this token, fail the action
    if (queue == null) {
      // With no queue registered for this token, the action fails instead of waiting.
      throw new ActionException(token + ", message queue unavailable");
    }

    // wait for response
    try {
      // Blocks with no timeout until a message arrives. abort() interrupts this wait through the
      // worker thread.
      message = queue.take();
      logger.info(token + " received async response: "
          + message.getMessageUID());
      return message;
    } catch (Exception e) {
      // Any failure while waiting, interruption included, fails the action with the original
      // cause; interruption also keeps the thread's interrupt status.
      if (e instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      throw new ActionException(token
          + ", error reading from message queue", e);
    }
  }

  /**
   * Validates the response from the resource and throws a workflow exception
   * to force the process into error mode.
   * 
   * @param response
   *          the response to validate
   */
  protected void validate(WorkflowMessage response) {
    // A nack fails the action, using the message's error-message value as the reason.
    if (response.getType() == WorkflowMessage.MessageType.nack) {
      throw new ActionException(response.getValue("error-message"));
    }
  }

  /**
   * Gets the task variable definitions
   * 
   * @param context
   *          the execution context
   * @return a collection of task variables
   */
  @SuppressWarnings("unchecked")
  protected Collection<TaskVariable> getVariables(ExecutionContext context) {
    Collection<TaskVariable> variables = new ArrayList<TaskVariable>();

    // The cast requires this action to run on a task node. Only the first task's variable accesses
    // are used.
    TaskNode node = (TaskNode) context.getToken().getNode();
    Set<Task> tasks = node.getTasks();
    if (tasks != null && !tasks.isEmpty()) {
      variables = tasks.iterator().next().getTaskController()
          .getVariableAccesses();
    }

    return variables;
  }

  /**
   * Copy response values to the execution context
   * 
   * @param context
   *          the execution context whose variables are to be set
   * @param response
   *          the message being returned
   */
  protected void copy(WorkflowMessage response, ExecutionContext context) {
    Collection<TaskVariable> variables = getVariables(context);
    WorkflowProcess process =
        (WorkflowProcess) context.getToken().getProcessInstance();

    // All variable writes happen under the process lock as one batch.
    process.lock();
    try {
      for (TaskVariable variable : variables) {
        if (variable.isWritable()) {
          String name = variable.getVariableName();
          Object value = response.getValue(variable.getMappedName());

          // Falls back to the command parameter of the same mapped name. A variable found in
          // neither is set to null.
          if (value == null && response.getCommand() != null) {
            value =
                response.getCommand().getParameterValue(variable.getMappedName());
          }

          logger.debug("Writing variable " + name + " value " + value);
          context.setVariable(name, value);
        }
      }
    } finally {
      process.unlock();
    }
  }
}
