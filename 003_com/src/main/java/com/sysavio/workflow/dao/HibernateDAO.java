/*
 * Generic data access over one Hibernate Session supplied at construction, for an entity type DO
 * keyed by DOK. create and update both go through persist, which calls saveOrUpdate; lookups use
 * load or Criteria queries built by createCriteria. The session is never opened, flushed,
 * committed or closed here, so transactions and session lifetime are left to the caller.
 */
package com.sysavio.workflow.dao;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public abstract class HibernateDAO<DO, DOK extends Serializable> implements DataAccessInterface<DO, DOK> {

	private Class<DO> persistentClass;
	private Session session;

	public HibernateDAO(Class<DO> persistentClass, Session session) {
		this.persistentClass = persistentClass;
		this.session = session;
	}

	protected Session getSession() { return session; }

	public Class<DO> getPersistentClass() {
		return persistentClass;
	}

	public DO create(DO entity) {
	
		// The logger is looked up on each call using the runtime class, so messages appear under
		// the concrete subclass.
		Logger log = Logger.getLogger(getClass());
        log.debug("Creating new entity in the DB...");
        DO createdEntity = persist(entity);
        log.debug("Successfully created new entity in DB.");
        return createdEntity;
	}


	public DO update(DO entity) {
		Logger log = Logger.getLogger(getClass());
		log.debug("Updating existing entity in the DB...");
        DO updatedEntity =  persist(entity);
        log.debug("Successfully updated entity in DB.");
        return updatedEntity;
	}

	protected DO persist(DO entity){
		getSession().saveOrUpdate(entity);
		
        // Returns the same instance that was passed in, because saveOrUpdate returns nothing.
        return entity;
	}

	public void delete(DOK entityKey) {
    	Logger log = Logger.getLogger(getClass());
    	log.debug("Deleting existing entity in the DB with key: " + entityKey.toString());
		// Deletion needs an entity instance, so the key is first resolved through findByKey.
		DO entity=findByKey(entityKey);
        getSession().delete(entity);
        log.debug("Successfully deleted existing entity in the DB with key: " + entityKey.toString());
        
	}

    
    @SuppressWarnings("unchecked")
	public DO findByKey(DOK key) {
    	Logger log = Logger.getLogger(getClass());
    	log.debug("Finding Entity in the DB with key: " + key.toString());
    	// Session.load may return an uninitialised proxy without querying the database, so the
    	// following log does not prove the row exists.
    	DO entity = (DO)getSession().load(getPersistentClass(), key);
        log.debug("Found Entity in the DB with key: " + key.toString());
        return entity;
	}
	public List<DO> findAll() {
		Logger log = Logger.getLogger(getClass());
		log.debug("Finding all entities in the DB...");
		// With no criteria the query has no restrictions and returns every row of the persistent
		// class.
		List<DO> entityList= findByCriteria();
        log.debug("Successfully found all entities("+entityList.size()+") in the DB.");
		return entityList;
	}

	/**
	 * Use this inside subclasses as a convenience method.
	 */
	@SuppressWarnings("unchecked")
	protected DO findUniqueByCriteria(Criterion... criterion) {
		// uniqueResult returns null when nothing matches and throws when more than one row
		// matches.
		return (DO) createCriteria(criterion).uniqueResult();
	}
	@SuppressWarnings("unchecked")
	protected DO findUniqueByCriteria(Criteria criteria) {
		return (DO) criteria.uniqueResult();
	}

	@SuppressWarnings("unchecked")
	protected List<DO> findByCriteria(Criterion... criterion) {
		return createCriteria(criterion).list();
	}
	@SuppressWarnings("unchecked")
	protected List<DO> findByCriteria(Criteria criteria) {
		return criteria.list();
	}

	protected Criteria createCriteria(Criterion... criterion) {
		Criteria criteria = getSession().createCriteria(getPersistentClass());
		// Each criterion is added to the same Criteria, so all of them must hold for a row to
		// match.
		for (Criterion c : criterion) {
			criteria.add(c);
		}
		return criteria;
	}

}
