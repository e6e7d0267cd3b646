/*
 * Workflow event that carries a Hazelcast MigrationEvent, the keys it concerns, whether the
 * migration completed and whether the source member was alive. All values are fixed at
 * construction.
 */
package com.sysavio.workflow.core.service.cache;

import com.hazelcast.core.MigrationEvent;
import com.sysavio.workflow.core.event.WorkflowEvent;

import java.io.Serializable;
import java.util.Set;

public class PartitionEvent extends WorkflowEvent {

	private static final long serialVersionUID = -8317131153871441954L;

	private final Set<Serializable> keys;

	private final boolean completed;
	
	private final MigrationEvent event;
	
	private final boolean sourceAlive;

	public PartitionEvent(Object source, MigrationEvent event,
			Set<Serializable> keys, boolean completed) {
		// Callers of this form get sourceAlive set to true.
		this(source, event, keys, completed, true);
	}

	public PartitionEvent(Object source, MigrationEvent event,
			Set<Serializable> keys, boolean completed, boolean sourceAlive) {
		super(source);
		// The set is stored as passed, so later changes by the caller show through getKeys.
		this.keys = keys;
		this.completed = completed;
		this.event = event;
		this.sourceAlive = sourceAlive;
	}

	public MigrationEvent getEvent() {
		return event;
	}
	
	public Set<Serializable> getKeys() {
		return keys;
	}

	public boolean isCompleted() {
		return completed;
	}

	public boolean isSourceAlive() {
		return sourceAlive;
	}

	public int getPartitionId() {
		// A null event passes through the cast as null, and getPartitionId then throws
		// NullPointerException.
		return MigrationEvent.class.cast(event).getPartitionId();
		
	}
}
