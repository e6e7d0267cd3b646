/*
 * When a token reaches a failure node, the root token of a sub process notifies its parent token,
 * passing this process's id. Non-root tokens and top-level processes do nothing. The notification
 * runs in the current thread and is tried a second time if the first call throws, with each
 * failure logged rather than propagated.
 */
package com.sysavio.workflow.exe.token;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.driver.internal.callable.NotifySuperProcessToken;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Action handler triggered when the processing execution fails.
 * 
 */
public class Fail extends AbstractTokenHandler {

  private static final Logger LOGGER = Logger.getLogger(AbstractTokenHandler.class);
  private static final long serialVersionUID = -4747279807627482799L;

  @Override
  public void execute(ExecutionContext context) throws Exception {
    CustomToken token = CustomToken.class.cast(context.getToken());
    // Only the root token reports the failure of the whole process.
    if (!token.isRoot()) {
      return;
    }
    
    CustomToken superProcessToken = token.getProcessInstance().getSuperProcessToken();
    if (superProcessToken == null) {
      LOGGER.debug("No running parent token found for token " + token +", It might has been completed ");
      return;
    }
    // The id is read once before any call, so both attempts pass the same value.
    long subProcessId = token.getProcessInstance().getId();
    try {
      new NotifySuperProcessToken(superProcessToken, subProcessId).call();
    } catch (Exception e) {
      LOGGER.error(token + " could not notify parent " + superProcessToken + " at first time, try it again. ", e);
      LOGGER.error(token +"("+ token.getNode().getName()+") could not notify parent " + superProcessToken+"("+ superProcessToken.getNode().getName()+")" + " at first time, try it again. ", e);
      try {
        new NotifySuperProcessToken(superProcessToken, subProcessId).call();
      } catch (Exception e1) {
        LOGGER.error(token + " could not notify parent " + superProcessToken, e1);
      }
    }
  }
}
