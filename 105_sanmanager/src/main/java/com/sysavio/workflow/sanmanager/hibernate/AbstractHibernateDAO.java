package com.sysavio.workflow.sanmanager.hibernate;

import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

/**
 * This is the Abstract level Hibernate implementation of Data Access Object.
 * Since most of the <code>HibernateDAOs</code> has common methods, commonly
 * used methods like create, findById, etc has been implemented here at the 
 * super class(Abstract) level.
 * 
 * There is a generic parameter of type <code>Serializable</code> for the key 
 * of the Data Object.  If the sub class has a more narrow restriction on the 
 * type of key of the data object, then it can override it.
 *
 * @param <DO> the type of the Data Object.
 * @param <DOK> the type of the Data Object Key.
 */
public abstract class AbstractHibernateDAO<DO, DOK extends Serializable> {

    /**
     * The class for the persistent data object.
     */
    private Class<DO> persistentClass;

    /**
     * The <code>Session</code> used with this DAO.
     */
    private Session session;

    /**
     * Constructs the Hibernate DAO object.  This is not supposed to be 
     * instantiated directly - This should always be extended.
     * 
     * @param persistentClass - The Data Object Class for this DAO.
     * @param session the session to use with the DAO.
     */
    public AbstractHibernateDAO(Class<DO> persistentClass, Session session) {
        this.persistentClass = persistentClass;
        this.session = session;
    }

    /**
     * Retrieves the <code>Session</code> associated with this DAO.
     * 
     * @return the <code>Session</code> associated with this DAO.
     */
    protected Session getSession() {
        return session;
    }

    /**
     * Retrieves the persistent class of this DAO.
     *  
     * @return the persistent class of this DAO.
     */
    public Class<DO> getPersistentClass() {
        return persistentClass;
    }

    /**
     * Creates a new <code>Data Object</code> in the persistent
     * data store.
     * 
     * @param entity the <code>Data Object</code> to persist.
     * @return the persisted <code>Data Object</code>.
     */
    public DO create(DO entity) {
        Logger log = Logger.getLogger(this.getClass());
        log.debug("Creating new entity in the DB...");
        
        DO createdEntity = persist(entity);

        log.debug("Successfully created new entity in DB.");
        return createdEntity;
    }
    
    /**
     * Updates an existing <code>Data Object</code> in the persistent
     * data store.
     * 
     * @param entity the <code>Data Object</code> to update.
     * @return the persisted <code>Data Object</code(updated).
     */
    public DO update(DO entity) {
        Logger log = Logger.getLogger(this.getClass());
        log.debug("Updating existing entity in the DB...");
        
        DO updatedEntity = persist(entity);

        log.debug("Successfully updated entity in DB.");
        return updatedEntity;
    }
    
    /**
     * Persists the <code>Data Object</code> in the persistent
     * data store.  This will create the new object in the DB or 
     * update an existing object already in the DB.
     * 
     * @param entity the <code>Data Object</code> to persist.
     * @return the persisted <code>Data Object</code>.
     */
    protected DO persist(DO entity) {
        getSession().saveOrUpdate(entity);
        return entity;
    }

    /**
     * Deletes the <code>Data Object</code> with specified Data Object Key.
     * 
     * @param entityKey the <code>Data Object Key</code> to delete. 
     */
    public void delete(DOK entityKey) {
        Logger log = Logger.getLogger(this.getClass());
        log.debug("Deleting existing entity in the DB with key: " 
                + entityKey.toString());

        DO entity = findByKey(entityKey);
        getSession().delete(entity);
        log.debug("Successfully deleted existing entity in the DB with key: " 
                + entityKey.toString());
    }

    /**
     * Returns the Data Object with the specified Id.  and invalid Id is 
     * passed, this will throw a {@link ObjectNotFoundException}.
     * 
     * @param key - the Key of the Data Object to be listed.
     * @return a Data Object with the specified Id.
     */
    public DO findByKey(DOK key) {
        Logger log = Logger.getLogger(this.getClass());
        log.debug("Finding Entity in the DB with key: " + key.toString());
        
        @SuppressWarnings("unchecked")
        DO entity = (DO) getSession().load(getPersistentClass(), key);
        
        log.debug("Found Entity in the DB with key: " + key.toString());

        return entity;
    }

    /**
     * Returns the <code>List</code> of stored objects.  If no objects are
     * found in the DB, this will return an empty list.
     * 
     * @return the <code>List</code> containing the objects in the DB.
     */
    public List<DO> findAll() {
        Logger log = Logger.getLogger(this.getClass());
        log.debug("Finding all entities in the DB...");

        List<DO> entityList = findByCriteria();
        
        log.debug("Successfully found all entities(" + entityList.size() 
                + ") in the DB.");

        return entityList;
    }

    /**
     * Finds a single <code>Data Object</code> by the specified search criteria.
     * 
     * @param criterion - containing <code>Criterion</code> for search
     * @return the found  <code>Data Object</code>.  Null if the is no match.
     */
    protected DO findUniqueByCriteria(Criterion... criterion) {
        return (DO) createCriteria(criterion).uniqueResult();
    } 

    /**
     * Finds a single <code>Data Object</code> by the specified 
     * <code>Criteria</code>.  The <code>Criteria</code> should have all the 
     * search objects and criterion.
     * 
     * @param criteria containing the search criteria.
     * @return the found  <code>Data Object</code>.  Null if the is no match.
     */
    protected DO findUniqueByCriteria(Criteria criteria) {
        return (DO) criteria.uniqueResult();
    }
    
    /**
     * Finds a List of <code>Data Objects</code> by the specified search 
     * criteria.
     * 
     * @param criterion containing <code>Criterion</code> for search
     * @return a List of <code>Data Object</code>s found.
     */
    public List<DO> findByCriteria(Criterion... criterion) {
        return createCriteria(criterion).list();
    }

    /**
     * Finds a List of <code>Data Objects</code> by the specified 
     * <code>Criteria</code>.  The <code>Criteria</code> should have all the
     * search objects and criterion.
     * 
     * @param criteria containing the search criteria.
     * @return a List of <code>Data Object</code>s found.
     */
    protected List<DO> findByCriteria(Criteria criteria) {
        return criteria.list();
    }
    
    /**
     * Creates a new <code>{@link Criteria}</code> for the specified 
     * <code>Session</code> and specific persistent <code>Class</code> DO.
     * 
     * @param criterion containing <code>Criterion</code> for search
     * @return a new <code>{@link Criteria}</code> for the specified data object.
     */
    protected Criteria createCriteria(Criterion... criterion) {
        Criteria criteria = getSession().createCriteria(getPersistentClass());
        for(Criterion c : criterion) {
            criteria.add(c);
        }
        return criteria;
    }

}
