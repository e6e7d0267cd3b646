package com.sysavio.workflow.dao;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

/**
 * The base Hibernate data-access object implementation.
 * 
 * @param <DO> The data-object for this data-access object.
 * @param <DOK> The key data-object for this data-access object.
 */
public abstract class HibernateDAO<DO, DOK extends Serializable>
	implements DataAccessInterface<DO, DOK> {

	private Class<DO> persistentClass;
	/**
	 * Every operation uses this session. The DAO never opens, flushes or closes it.
	 */
	private Session session;
	
	/**
	 * Create a new HibernateDAO.
	 */
	public HibernateDAO(Class<DO> persistentClass, Session session) {
		this.persistentClass = persistentClass;
		this.session = session;
	}
	
	/**
	 * Get the current Hibernate session.
	 */
	protected Session getSession() {
		return this.session;
	}
	
	/**
	 * Get the persistent class for this DAO.
	 */
	public Class<DO> getPersistentClass() {
		return this.persistentClass;
	}
	
	/**
	 * create and update both go through saveOrUpdate, so Hibernate picks insert or update from the
	 * entity's identifier state. It does not depend on which method was called.
	 */
	public DO create(DO entity) {
		Logger log = Logger.getLogger(this.getClass());
		log.debug("Creating new entity in the DB...");
		
		DO createdEntity = persist(entity);
		
		log.debug("Successfully created new entity in DB.");
		return createdEntity;
	}
	
	public DO update(DO entity) {
		Logger log = Logger.getLogger(this.getClass());
		log.debug("Updating existing entity in the DB...");
		
		DO updatedEntity = persist(entity);
		
		log.debug("Successfully updated entity in DB.");
		return updatedEntity;
	}
	
	/**
	 * Either create or update an existing entity.
	 * 
	 * @return The entity that was created/updated.
	 */
	protected DO persist(DO entity) {
		// Returns the same instance it was given, now associated with this session.
		getSession().saveOrUpdate(entity);
		return entity;
	}
	
	@SuppressWarnings("unchecked")
	public void delete(DOK entityKey) {
		Logger log = Logger.getLogger(this.getClass());
		// A null key fails here with NullPointerException before any lookup.
		log.debug("Deleting existing entity in the DB with key: " + entityKey.toString());
		
		DO entity = (DO)findByKey(entityKey);
		getSession().delete(entity);
		
		log.debug("Successfully deleted existing entity in the DB with key: " + entityKey.toString());
	}

	@SuppressWarnings("unchecked")
	public DO findByKey(DOK key) {
		Logger log = Logger.getLogger(this.getClass());
		log.debug("Finding Entity in the DB with key: " + key.toString());
		
		// load may hand back an uninitialized proxy without querying. A missing row then raises
		// ObjectNotFoundException only when the proxy is first used, so the log below does not
		// prove the row exists.
		DO entity = (DO)getSession().load(getPersistentClass(), key);
		
		log.debug("Found Entity in the DB with key: " + key.toString());
		return entity;
	}
	
	public List<DO> findAll() {
		Logger log = Logger.getLogger(this.getClass());
		log.debug("Finding all entities in the DB...");
	
		// No criterion means no restriction: every row of the persistent class.
		List<DO> entityList = findByCriteria();

		log.debug("Successfully found all entities(" + entityList.size() + ") in the DB.");
		return entityList;
	}
	
	/**
	 * Find a unique entity by criteria.
	 */
	@SuppressWarnings("unchecked")
	protected DO findUniqueByCriteria(Criterion... criterion) {
		// uniqueResult gives null on no match and throws NonUniqueResultException on more than
		// one.
		return (DO)createCriteria(criterion).uniqueResult();
	}

	/**
	 * Find a unique entity by pre-built criteria.
	 */
	@SuppressWarnings("unchecked")
	protected DO findUniqueByCriteria(Criteria criteria) {
		return (DO)criteria.uniqueResult();
	}
	
	/**
	 * Find a list of entities by criteria.
	 */
	@SuppressWarnings("unchecked")
	protected List<DO> findByCriteria(Criterion... criterion) {
		return (List<DO>)createCriteria(criterion).list();
	}
	
	/**
	 * Find a list of entities by pre-built criteria.
	 */
	@SuppressWarnings("unchecked")
	protected List<DO> findByCriteria(Criteria criteria) {
		return (List<DO>)criteria.list();
	}
	
	/**
	 * Create a criteria for this entity from a list of criterion.
	 */
	protected Criteria createCriteria(Criterion... criterion) {
		Criteria criteria = getSession().createCriteria(getPersistentClass());
		
		// Each added criterion narrows the result, so all of them must hold.
		for (Criterion c : criterion)
			criteria.add(c);
		
		return criteria;
	}
}
