package com.sysavio.neptune.widgettoolkit.client.event;

/**
 * 
 * This interface provides a way to support event based communication between
 * components. Components can register EventListeners for one or more
 * event classes to be notified through an EventSink when a component wants
 * to notify other components of an event.
 * <p>
 * EventListeners should not fire the events in response to a received event
 * since it will be harder to trace events. An event should only occur if something
 * occurs in that component, not as a result from a user interaction with another
 * component.
 * 
 * 
 */
public interface EventListener<T extends NeptuneEvent> {
  
  /**
   * This runs once for each fired event of the registered class. Its order relative to other
   * listeners is not fixed.
   */
  public void eventOccured(T event);
}
