/*
 * Generic CRUD contract over entities of type DO keyed by a Serializable DOK.
 */
package com.sysavio.workflow.dao;

import java.io.Serializable;
import java.util.List;

public interface DataAccessInterface<DO, DOK extends Serializable>
{
	DO create(final DO entity);

	DO update(final DO entity);

	void delete(final DOK entityKey);

	DO findByKey(final DOK key);

	List<DO> findAll();
}
