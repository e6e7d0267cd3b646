package com.sysavio.neptune.widgettoolkit.client.event;

/**
 * An component can fire NeptuneEvents to registered NeptuneEvent listeners
 * by calling this method.
 * 
 * The order in which events are delivered is not set, only that all listeners
 * are notified.
 * <p>
 * The application itself is responsible for setting up proper communication
 * channels for each event. In GWT this can be compared to a {@link HandlerManager}, all
 * listeners are notified.
 */
public interface EventSink {
  
  /**
   * Every listener registered for the event's class is notified. Callers must not rely on delivery
   * order.
   */
  public <E extends NeptuneEvent> void fireEvent(E event);

}
