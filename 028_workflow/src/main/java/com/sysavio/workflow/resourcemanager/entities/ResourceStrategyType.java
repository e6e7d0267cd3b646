package com.sysavio.workflow.resourcemanager.entities;

import java.io.Serializable;

/**
 * Enumeration for the resource strategy types.
 * 
 * Available resource strategies are initialization, heartbeat, and allocation.
 * 
 *
 */
public enum ResourceStrategyType implements Serializable
{
	/**
	 * Unlike ResourceState, these constants carry no numeric id or display name.
	 */
	RESOURCE_INITIALIZATION_STRATEGY, RESOURCE_HEARTBEAT_STRATEGY, RESOURCE_ALLOCATION_STRATEGY

}
