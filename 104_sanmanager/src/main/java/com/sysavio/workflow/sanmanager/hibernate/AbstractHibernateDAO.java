package com.sysavio.workflow.sanmanager.hibernate;

import com.mediakind.neptune.common.log.TitleWoContextLogger;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

/**
 * This is a base class for all hibernate based data access components
 */
public abstract class AbstractHibernateDAO<DO, DOK extends Serializable> {

    private Class<DO> persistentClass;

    /**
     * Supplied by the caller; this class never opens, closes or flushes it, or starts
     * transactions.
     */
    private Session session;

    /**
     * @param session Hibernate session
     * @param persistentClass Class of data object
     */
    public AbstractHibernateDAO(Class<DO> persistentClass, Session session) {
        this.persistentClass = persistentClass;
        this.session = session;
    }

    /**
     * @return Current hibernate session
     */
    protected Session getSession() {
        return session;
    }

    /**
     * @return Class of Data Object
     */
    public Class<DO> getPersistentClass() {
        return persistentClass;
    }

    /**
     * Saves new element to database
     * 
     * @param entity Data object to save
     * @return Saved object
     */
    public DO create(DO entity) {
        // Logger is built per call from the runtime class, so output names the concrete subclass.
        Logger log = new TitleWoContextLogger(Logger.getLogger(this.getClass()));
        log.debug("Creating new entity in the DB...");
        DO createdEntity = persist(entity);
        log.debug("Successfully created new entity in DB.");
        return createdEntity;
    }

    /**
     * Saves existing element to database
     * 
     * @param entity Data object to save
     * @return Saved object
     */
    public DO update(DO entity) {
        Logger log = new TitleWoContextLogger(Logger.getLogger(this.getClass()));
        log.debug("Updating existing entity in the DB...");
        DO updatedEntity = persist(entity);
        log.debug("Successfully updated entity in DB.");
        return updatedEntity;
    }

    /**
     * Saves new or updated element by using saveOrUpdate() method
     * 
     * @param entity Data object to save
     * @return Saved object
     */
    protected DO persist(DO entity) {
        // Both create and update go through saveOrUpdate, so Hibernate decides insert or update
        // from the identifier, not from which method was called. The same instance passed in is
        // returned.
        getSession().saveOrUpdate(entity);
        return entity;
    }

    /**
     * Deletes an object by key.
     * 
     * @param entityKey Key to object to delete
     */
    public void delete(DOK entityKey) {
        Logger log = new TitleWoContextLogger(Logger.getLogger(this.getClass()));
        // A null key fails here with a NullPointerException before any database call.
        log.debug("Deleting existing entity in the DB with key: " + entityKey.toString());
        // load may return an uninitialized proxy; a missing row surfaces as an exception when it
        // is first used or deleted.
        DO entity = findByKey(entityKey);
        getSession().delete(entity);
        log.debug("Successfully deleted existing entity in the DB with key: " + entityKey.toString());
    }

    /**
     * Finds an object by key.
     * 
     * @param key Key to object to find
     */
    public DO findByKey(DOK key) {
        Logger log = new TitleWoContextLogger(Logger.getLogger(this.getClass()));
        log.debug("Finding Entity in the DB with key: " + key.toString());
        @SuppressWarnings("unchecked")
        DO entity = (DO) getSession().load(getPersistentClass(), key);
        log.debug("Found Entity in the DB with key: " + key.toString());
        return entity;
    }

    /**
     * Finds all objects.
     */
    public List<DO> findAll() {
        Logger log = new TitleWoContextLogger(Logger.getLogger(this.getClass()));
        log.debug("Finding all entities in the DB...");
        // No criteria means no restrictions, so every row of the persistent class is returned.
        List<DO> entityList = findByCriteria();
        log.debug("Successfully found all entities("+entityList.size()+") in the DB.");
        return entityList;
    }

    /**
     * Method will return a single object if the query has satisfied
     * it's unique restraint.
     * 
     * @param criterion Shall be simple Restriction.eq()
     * @return Unique result
     */
    @SuppressWarnings("unchecked")
    protected DO findUniqueByCriteria(Criterion... criterion) {
        // Returns null when nothing matches and throws when more than one row matches.
        return (DO) createCriteria(criterion).uniqueResult();
    }

    /**
     * Method will return a single object if the query has satisfied
     * it's unique restraint.
     * 
     * @param criteria Results of this criteria will be evaluated for unique
     * @return Unique result
     */
    @SuppressWarnings("unchecked")
    protected DO findUniqueByCriteria(Criteria criteria) {
        return (DO) criteria.uniqueResult();
    }

    /**
     * Method will return all objects matching the given restrictions.
     * 
     * @param criterion Shall be simple Restriction.eq()
     * @return List of matching objects
     */
    @SuppressWarnings("unchecked")
    public List<DO> findByCriteria(Criterion... criterion) {
        return createCriteria(criterion).list();
    }

    /**
     * Returns all results of the given criteria.
     *
     */
    @SuppressWarnings("unchecked")
    protected List<DO> findByCriteria(Criteria criteria) {
        return criteria.list();
    }

    /**
     * Method will create the criteria to be executed.
     * 
     * @param criterion Shall be Restrictions.eq(property, value)
     * @return Criteria
     */
    protected Criteria createCriteria(Criterion... criterion) {
        Criteria criteria = getSession().createCriteria(getPersistentClass());
        // Each criterion is added with AND semantics; an empty array leaves the query
        // unrestricted.
        for (Criterion c : criterion) {
            criteria.add(c);
        }

        return criteria;
    }
}
