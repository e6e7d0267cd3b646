package com.sysavio.workflow.device.ateme;

import java.util.UUID;

/**
 * Makes the id under which a job is submitted to the transcoder.
 */
public class GetUUID {

  private GetUUID() {
  }

  public static UUID getUUID() {
    return UUID.randomUUID();
  }
}
