package com.sysavio.workflow.core;

import com.sysavio.workflow.core.graph.exe.Transitions;

import java.util.Iterator;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.DelegationException;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ExecutionContext;
import org.jbpm.graph.node.TaskNode;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;

/**
 * This node copies the values of referred-to variables into the variables of its task, under the process lock.
 */
public class AssignNode extends TaskNode
{
    private static final long serialVersionUID = -1861834857409581767L;

    private static final Logger LOGGER = Logger.getLogger(AssignNode.class);

    /**
     * Get the default leaving transition for the node. Falls back to the superclass default if no custom leaving
     * transition is created.
     */
    @Override
    public Transition getDefaultLeavingTransition()
    {
        Transition transition = Transitions.createDefaultLeavingTransition(this);
        return (transition != null) ? transition : super.getDefaultLeavingTransition();
    }

    @Override
    public void execute(ExecutionContext context)
    {
        // We are only interested in those assign nodes that actually does something.
        if (getTasks() == null || getTasks().isEmpty())
        {
            // With no task there is nothing to copy; the token is neither acquired nor moved on,
            // so it stays in this node.
            return;
        }

        CustomToken token = (CustomToken) context.getToken();
        if (token.getStatus() != ProcessStatus.RUNNING)
        {
            throw new InvalidProcessStateException(token.toString());
        }

        WorkflowProcess process = token.getProcessInstance();
        LOGGER.info(token + " (" + name + ")");

        token.acquire();
        // Only the first task is used; further tasks on the node are ignored.
        Task task = (Task) getTasks().iterator().next();
        TaskController taskController = task.getTaskController();

        // Held for every copy so no other writer changes the variables between reads; always
        // released in finally, even on failure.
        process.lock();
        try
        {
            for (Iterator<?> i = taskController.getVariableAccesses().iterator(); i.hasNext();)
            {
                TaskVariable taskVariable = (TaskVariable) i.next();
                Object value = context.getVariable(taskVariable.getInitialValue()); // Get the value from the referred-to variable and associate it with the new local variable.
                context.setVariable(taskVariable.getVariableName(), value); // Create a new variable.
            }
        }
        catch (Throwable absorbed)
        {
            try
            {
                // A failure goes to the template's exception handlers; without one, the token is
                // failed.
                raiseException(absorbed, context);
            }
            catch (DelegationException e)
            {
                LOGGER.warn(token + ", no exception handler defined for template - "
                        + processDefinition.getName(), absorbed);
                token.fail(e);
            }
        }
        finally
        {
            process.unlock();
        }

        // Only a token still BUSY after the copies is released and leaves; a failed token stays
        // here.
        if (token.getStatus() == ProcessStatus.BUSY)
        {
            token.release();
            leave(context);
        }
    }

}
