package com.sysavio.workflow.message.producer;

/**
 * The priority of a process, from P1, the most urgent, to P20, the least.
 * Within a queue band, P1 maps to RabbitMQ priority 19 and P20 to 0.
 */
public enum MessageQueuePriority {
  P1, P2, P3, P4, P5, P6, P7, P8, P9, P10, P11, P12, P13, P14, P15, P16, P17, P18, P19, P20;

  /**
   * Returns the RabbitMQ priority of this process priority within its band.
   */
  public int getRabbitMqPriority() {
    return values().length - 1 - ordinal();
  }
}
