/*
 * Declares an event type that adds no fields or behavior to WorkflowEvent.
 */
package com.sysavio.workflow.core;

import com.sysavio.workflow.core.event.WorkflowEvent;

/**
 * Its body is empty, so only its type sets it apart from other events.
 */
public class ProcessStopStatusResyncEvent extends WorkflowEvent{}
