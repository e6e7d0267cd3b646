/*
 * Builds a MessageOffloadQueue for a configured directory and wires it with admit-all admission
 * and the file-backed insert and removal strategies, each bound back to that same queue.
 */
package com.sysavio.workflow.message.queue;

import com.sysavio.workflow.core.queue.Queue;
import com.sysavio.workflow.core.queue.admit.AlwaysAdmit;
import com.sysavio.workflow.core.queue.provider.IQueueProvider;
import com.sysavio.workflow.message.WorkflowMessage;

public class OffloadQueueProvider<T> implements IQueueProvider<WorkflowMessage> {

  private String dir;

  public OffloadQueueProvider(String dir) {
    this.dir = dir;
  }

  public Queue<WorkflowMessage> createQueue() {
    // A null directory fails here, before any directory is created.
    if (dir == null) {
      throw new RuntimeException("Message queue directory not configured");
    }

    MessageOffloadQueue<WorkflowMessage> queue = new MessageOffloadQueue<WorkflowMessage>(dir);

    queue.setAdmissionControlStrategy(new AlwaysAdmit(queue));
    queue.setInsertStrategy(new InsertStrategy<WorkflowMessage>(queue));
    queue.setRemovalStrategy(new RemovalStrategy<WorkflowMessage>(queue));

    return queue;
  }
}
