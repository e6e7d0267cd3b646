package com.sysavio.workflow.resourcemanager.entities;

import java.io.Serializable;

/**
 * Common type of the resource manager entities (types, groups, resources, users, queues and
 * queue items). They are persisted, put in the distributed cache and held by the containers,
 * which hand out clones of them.
 */
public interface ResourceEntity extends Serializable, Cloneable
{
	/**
	 * @return a copy of this entity
	 */
	Object clone();
}
