package com.sysavio.workflow.message.producer;

import java.util.List;

/**
 * Binds the work-order exchange so that the messages of the given source
 * components go to the by-pass queue, and those of all others to the main
 * queue.
 */
public interface IWorkOrderByPassingExchangeRebindingService {

  void updateExchangeBinding(List<ComponentType> components);
}
