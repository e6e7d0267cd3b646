package com.sysavio.workflow.message.producer;

import java.util.List;

/**
 * Binds the work-order exchange to the queues for the given source
 * components.
 */
public interface IMQExchangeBindingService {

  void updateExchangeBinding(List<ComponentType> components);
}
