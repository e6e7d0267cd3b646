package com.sysavio.neptune.widgettoolkit.client.event;

/**
 * 
 * Registry with which components register listeners for event classes.
 *
 */
public interface EventListenerRegistry {
  
  /**
   * Binding E to both arguments keeps listener and event class type-matched.
   */
  public <E extends NeptuneEvent> void registerEventListener(Class<E> clazz, EventListener<E> listener);
}
