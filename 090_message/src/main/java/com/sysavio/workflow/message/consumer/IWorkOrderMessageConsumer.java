package com.sysavio.workflow.message.consumer;

/**
 * A consumer of work-order messages whose consumption can be started and
 * stopped at run time.
 */
public interface IWorkOrderMessageConsumer {

  /**
   * Starts consuming work-order messages from the queues.
   */
  void startConsume();

  /**
   * Stops consuming; messages stay in the queues.
   */
  void stopConsume();
}
