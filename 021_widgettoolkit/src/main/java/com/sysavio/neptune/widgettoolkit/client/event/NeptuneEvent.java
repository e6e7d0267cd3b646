package com.sysavio.neptune.widgettoolkit.client.event;

/**
 * The NeptuneEvent interface is a marker interface. Every Neptune component can generate any number of
 * events or react to events notified by another component.
 * 
 * This interface should be extended by any event interface in the Neptune framework.
 * 
 * Typically, you will have an event interface that contains methods to retrieve information about the event and
 * an adapter class that implements the interface and stores the necessary arguments for the singular arguments.
 * 
 * Propagation of events is the main purpose of the NeptuneEvent system. 
 * 
 * @see EventListener
 */
public interface NeptuneEvent {}
