package com.sysavio.workflow.device.ateme;

/**
 * State of a transcoder job as read from a job_get_update reply.
 */
public class JobStatus {

  private static final String COMPLETE = "complete";
  private static final String[] RUNNING = { "waiting", "pending", "starting", "encoding", "probing" };

  private final String status;
  private final String percentage;
  private final String errorMessage;

  public JobStatus(String status, String percentage, String errorMessage) {
    this.status = status;
    this.percentage = percentage;
    this.errorMessage = errorMessage;
  }

  /** True while the job is queued or being processed. */
  public boolean isRunning() {
    for (String state : RUNNING) {
      if (state.equalsIgnoreCase(status)) {
        return true;
      }
    }
    return false;
  }

  public boolean isComplete() {
    return COMPLETE.equalsIgnoreCase(status);
  }

  public String getStatus() {
    return status;
  }

  public String getPercentage() {
    return percentage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return status + " (" + percentage + "%)" + (errorMessage != null ? " " + errorMessage : "");
  }
}
