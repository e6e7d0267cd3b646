package com.sysavio.workflow.message.producer;

/**
 * The priority band of a message queue. Bands are 20 apart, the width of the
 * process priorities P1 to P20 added to them, so that the highest band plus
 * the highest process priority is 79, the broker's maximum priority.
 */
public enum QueuePriority {
  LOW(0),
  MEDIUM(20),
  HIGH(40),
  HIGHEST(60);

  private final int relativePriority;

  QueuePriority(int relativePriority) {
    this.relativePriority = relativePriority;
  }

  /**
   * Returns the lowest RabbitMQ priority of this band.
   */
  public int getRelativePriority() {
    return relativePriority;
  }
}
