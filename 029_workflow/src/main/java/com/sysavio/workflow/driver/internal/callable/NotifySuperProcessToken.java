package com.sysavio.workflow.driver.internal.callable;

import com.ericsson.cms.neptune.cluster.task.DistributedLocalCallable;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.core.graph.exe.ExecutionContext;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jbpm.JbpmException;
import org.jbpm.graph.def.Action;
import org.jbpm.graph.def.ExceptionHandler;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.node.ProcessState;
import org.springframework.util.CollectionUtils;

/**
 *
 * Notifies a super process token waiting on a Process State node that its child process failed.
 * The token is signalled when a global exception handler bypasses the failure, otherwise
 * a child process failure is raised on the node.
 *
 */
public class NotifySuperProcessToken extends TokenCallable implements DistributedLocalCallable<CustomToken>{

   private long childPid;
   /**
    * Kept here because call is overridden and works on this token directly.
    */
   private CustomToken token;
   
   private static final long serialVersionUID = 2429984887044821359L;

   private static final Logger LOGGER = Logger.getLogger(NotifySuperProcessToken.class);

   public NotifySuperProcessToken(CustomToken token, long childPid) {
      super(token);
      this.token = token;
      this.childPid = childPid;
   }
   
   /**
    * All the work happens here, and innerCallable is never used.
    */
   @Override
   public CustomToken call() throws Exception {
      // Only a token with a sub process instance counts as a super process token. Otherwise the
      // call just logs and returns. childPid appears only in this log message.
      if (!isSuperProcessToken(token)) {
         LOGGER.warn(token + ", does not have child " + childPid);
         return token;
      }
      Node node = token.getCurrentNode();
      // If the token has already left its Process State node, nothing is signalled or raised.
      if (node instanceof ProcessState == false) {
         LOGGER.warn(token + " currently is not on Process State node.");
         return token;
      }
      boolean isBypassed = checkIfBypassException(token);
      // On a bypass the token is signalled out of the node. Otherwise CHILD_PROCESS_FAILED is
      // raised on the node so its exception handling runs.
      if (isBypassed) {
          token.signal2();
      } else {
          node.raiseException(new JbpmException(ErrorCategory.CHILD_PROCESS_FAILED.name()), new ExecutionContext(token));
      }
      
      return token;
   }

   @Override
   protected Callable<CustomToken> innerCallable(CustomToken token) {
      // Never called, because call is overridden above.
      throw new UnsupportedOperationException();
   }

   private boolean isSuperProcessToken(CustomToken token) {
      WorkflowProcess process = token.getSubProcessInstance();
      return (process != null);
   }
   
   /**
    * If current Definition has globalException that bypass halting model, return true.
    *  For example, if the action is "IgnoreException". Then we return true and ignore child process.
    *
    * @param token is the super process token which is in the process state halting status.
    * @return true if globalExceptionHandler is configured to bypass state halting.
    */
   private boolean checkIfBypassException(CustomToken token) {
      List<ExceptionHandler> exceptionHandlers = token.getProcessInstance().getProcessDefinition().getExceptionHandlers();
      boolean isBypassed = false;
      // A definition with no global handlers never bypasses.
      if (CollectionUtils.isEmpty(exceptionHandlers)) {
          return isBypassed;
      }
      for (ExceptionHandler exceptionHander : exceptionHandlers) {
         // A handler with no actions stops the scan. The result so far is returned, so a bypass
         // found in an earlier handler still counts and later handlers are skipped.
         if (CollectionUtils.isEmpty(exceptionHander.getActions())) {
             LOGGER.error(String.format("A malformation global ExceptionHander has detect. ExceptionClassName: %s, GraphElement: %s, Actions %s", 
                   exceptionHander.getExceptionClassName(), exceptionHander.getGraphElement(), exceptionHander.getActions()));
             return isBypassed;
         }
         for (Iterator<Action> iter = exceptionHander.getActions().iterator(); iter.hasNext();) {
             Action action = iter.next();
             // Actions are matched by their toString, ignoring case. The break leaves only this
             // handler's actions, the outer loop continues, and once set the bypass stays true.
             boolean isIgnored = StringUtils.equalsIgnoreCase(action.toString(), "IgnoreException");
             boolean isCaught = StringUtils.equalsIgnoreCase(action.toString(), "CatchExceptionHandler");
             if (isIgnored || isCaught) {
                 isBypassed = true;
                 break;
             }
         }
      }
      return isBypassed;
   }
}
