/*
 * Provides generic Hibernate CRUD for one entity class, with the class and a Session fixed at
 * construction. create and update both log and then go through persist, which calls saveOrUpdate
 * on the held session and returns the same instance. delete first loads the entity through
 * findByKey. findAll and the protected finders build a Criteria on the persistent class and add
 * the given criterions.
 */
package com.sysavio.workflow.dao;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public abstract class HibernateDAO<DO, DOK extends Serializable> implements DataAccessInterface<DO, DOK>
{
	private Class<DO> persistentClass;

	/**
	 * Used for every operation, and nothing here opens, flushes or closes it.
	 */
	private Session session;

	public HibernateDAO(final Class<DO> persistentClass, final Session session)
	{
		this.persistentClass = persistentClass;
		this.session = session;
	}

	protected Session getSession()
	{
		return this.session;
	}

	public Class<DO> getPersistentClass()
	{
		return this.persistentClass;
	}

	@SuppressWarnings(
	{ "unchecked" })
	public DO create(final DO entity)
	{
		// The logger is looked up on each call with getClass(), so entries appear under the
		// concrete subclass's logger.
		Logger log = Logger.getLogger(getClass());

		log.debug("Creating new entity in the DB...");
		DO createdEntity = persist(entity);

		log.debug("Successfully created new entity in DB.");
		return createdEntity;
	}

	@SuppressWarnings(
	{ "unchecked" })
	public DO update(final DO entity)
	{
		Logger log = Logger.getLogger(getClass());

		log.debug("Updating existing entity in the DB...");

		DO updatedEntity = persist(entity);

		log.debug("Successfully updated entity in DB.");
		return updatedEntity;
	}

	/**
	 * saveOrUpdate inserts a transient entity or updates a detached one, so create and update
	 * share this path.
	 */
	protected DO persist(final DO entity)
	{
		getSession().saveOrUpdate(entity);
		return entity;
	}

	@SuppressWarnings(
	{ "unchecked" })
	public void delete(final DOK entityKey)
	{
		Logger log = Logger.getLogger(getClass());
		log.debug("Deleting existing entity in the DB with key: " + entityKey.toString());

		DO entity = findByKey(entityKey);

		getSession().delete(entity);
		log.debug("Successfully deleted existing entity in the DB with key: " + entityKey.toString());
	}

	@SuppressWarnings(
	{ "unchecked" })
	public DO findByKey(final DOK key)
	{
		Logger log = Logger.getLogger(getClass());
		log.debug("Finding Entity in the DB with key: " + key.toString());

		// load may return an uninitialised proxy without running a query, so a missing key can
		// surface later, as an ObjectNotFoundException on first access.
		DO entity = (DO) getSession().load(getPersistentClass(), key);

		log.debug("Found Entity in the DB with key: " + key.toString());
		return entity;
	}

	public List<DO> findAll()
	{
		Logger log = Logger.getLogger(getClass());
		log.debug("Finding all entities in the DB...");

		// No criterions means no restriction, so every row of the persistent class is returned.
		List<DO> entityList = findByCriteria();

		log.debug("Successfully found all entities(" + entityList.size() + ") in the DB.");
		return entityList;
	}

	/**
	 * Perform a simple exact-match search. Use createCriteria if you need more flexibility.
	 *
	 * @return The Object or null if nothing matches.
	 */
	@SuppressWarnings(
	{ "unchecked" })
	protected DO findUniqueByCriteria(Criterion... criterion)
	{
		// Should we worry about the ambiguity if the Criteria produces multiple entities?
		return (DO) createCriteria(criterion).uniqueResult();
	}

	@SuppressWarnings(
	{ "unchecked" })
	protected DO findUniqueByCriteria(Criteria criteria)
	{
		// uniqueResult gives null when nothing matches and throws when several rows match.
		return (DO) criteria.uniqueResult();
	}

	/**
	 * Perform a simple exact-match search. Use createCriteria if you need more flexibility.
	 *
	 * @return The list of Objects or an empty list if nothing matches.
	 */
	@SuppressWarnings(
	{ "unchecked" })
	protected List<DO> findByCriteria(Criterion... criterion)
	{
		return createCriteria(criterion).list();
	}

	@SuppressWarnings(
	{ "unchecked" })
	protected List<DO> findByCriteria(Criteria criteria)
	{
		return criteria.list();
	}

	protected Criteria createCriteria(Criterion... criterion)
	{
		Criteria criteria = getSession().createCriteria(getPersistentClass());

		// Criterions added here are combined with AND, so a row must satisfy all of them.
		for (Criterion c : criterion)
		{
			criteria.add(c);
		}
		return criteria;
	}

}
