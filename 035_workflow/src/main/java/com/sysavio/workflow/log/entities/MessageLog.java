/*
 * Adapts a WorkflowMessageLog to the jBPM ProcessLog type so message entries can sit alongside
 * node and resource logs. Id and token are read from the wrapped record rather than from
 * ProcessLog's own fields. The static compare orders two wrappers by one chosen column.
 */
package com.sysavio.workflow.log.entities;

import com.sysavio.workflow.log.SortColumnEnum;

import org.jbpm.graph.exe.Token;
import org.jbpm.logging.log.ProcessLog;

public class MessageLog extends ProcessLog {

  private static final long serialVersionUID = -6232650385661997709L;
  private WorkflowMessageLog log;

  public MessageLog(WorkflowMessageLog log) {

    this.log = log;
  }

  @Override
  public long getId() {
    
    return log.getId();
  }

  public WorkflowMessageLog getLog() {

    return log;
  }

  @Override
  public Token getToken() {

    return log.getToken();
  }

  /**
   * Ascending unless descending is set, which negates the result. An unlisted or null column
   * yields 0. Incoming is compared as the strings "false" and "true", so outgoing entries sort
   * first in ascending order. A null value in the chosen column throws NullPointerException.
   */
  public static int compare(MessageLog m1, MessageLog m2, SortColumnEnum orderBy, boolean descending) {

    int result = 0;
    WorkflowMessageLog l1 = m1.getLog();
    WorkflowMessageLog l2 = m2.getLog();
    if (orderBy == SortColumnEnum.timestamp)
      result = l1.getTimestamp().compareTo(l2.getTimestamp());
    else if (orderBy == SortColumnEnum.messageUID)
      result = l1.getMessageUID().compareTo(l2.getMessageUID());
    else if (orderBy == SortColumnEnum.messageType)
      result = l1.getMessageType().compareTo(l2.getMessageType());
    else if (orderBy == SortColumnEnum.messageName)
      result = l1.getMessageName().compareTo(l2.getMessageName());
    else if (orderBy == SortColumnEnum.incoming)
      result = String.valueOf(l1.isIncoming()).compareTo(String.valueOf(l2.isIncoming()));
    if (descending) { return -result; }
    return result;

  }

  @Override
  public String toString() {

    return log.toString();
  }

}
