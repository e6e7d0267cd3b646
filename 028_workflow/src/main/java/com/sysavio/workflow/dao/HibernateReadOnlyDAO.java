/*
 * Restricts HibernateDAO to reads. create, update and delete are overridden to throw a
 * HibernateException naming the persistent class, while findByKey, findAll and the criteria
 * finders are inherited unchanged.
 */
package com.sysavio.workflow.dao;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public abstract class HibernateReadOnlyDAO<DO, DOK extends Serializable> extends HibernateDAO<DO, DOK>
{
	public HibernateReadOnlyDAO(final Class<DO> persistentClass, final Session session)
	{
		super(persistentClass, session);
	}

	/**
	 * Throws before touching the session, so nothing is saved or flushed; the message carries the
	 * entity's fully qualified class name.
	 */
	@Override
	public DO create(final DO entity)
	{
		final String error = new StringBuilder("The entity: ").append(getPersistentClass().getName()).append(
				" has read-only data-access and cannot be created.").toString();

		throw new HibernateException(error);
	}

	@Override
	public DO update(DO entity)
	{
		final String error = new StringBuilder("The entity: ").append(getPersistentClass().getName()).append(
				" has read-only data-access and cannot be updated.").toString();

		throw new HibernateException(error);
	}

	@Override
	public void delete(DOK entityKey)
	{
		final String error = new StringBuilder("The entity: ").append(getPersistentClass().getName()).append(
				" has read-only data-access and cannot be deleted.").toString();

		throw new HibernateException(error);
	}
}
