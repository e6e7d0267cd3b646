package com.sysavio.workflow.resourcemanager.mgmt.initialization;

import com.sysavio.workflow.message.WorkflowMessage;

/**
 * A {@link MessageSendingIS} implementation for the Anystream translocator. It handles the parsing of the
 * "isEncoding" response.
 */
public class AnystreamIS extends MessageSendingIS
{
  public static final String ACK_RESPONSE_PARAM = "isEncoding";
  public static final String SUCCESS_RESPONSE = "false";
  
  protected boolean isInitializationComplete(WorkflowMessage response)
  {
    boolean isReady = false;
    String responseVal = response.getValue(ACK_RESPONSE_PARAM);
    if (responseVal != null)
    {
      responseVal = responseVal.trim();
    }
    if ( SUCCESS_RESPONSE.equalsIgnoreCase(responseVal) )
    {
      isReady = true;
    }
    return isReady;
  }
  
}
