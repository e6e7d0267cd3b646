package com.sysavio.workflow.dao;

import java.io.Serializable;

import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * A read-only data-access object implementation. This performs
 * no data modification (creating, updating, or deleting).
 * 
 * @param <DO> The data-object for this data-access object.
 * @param <DOK> The key data-object for this data-access object.
 */
public abstract class HibernateReadOnlyDAO<DO, DOK extends Serializable>
	extends HibernateDAO<DO, DOK> {
	
	/**
	 * Create a new Hibernate read-only DAO.
	 */
	public HibernateReadOnlyDAO(Class<DO> persistentClass, Session session) {
		super(persistentClass, session);
	}
	
	/**
	 * Creating a new entity in a read-only DAO is an error.
	 */
	public DO create(DO entity) {
		// Each mutator throws before touching the session, so nothing is queued for the database.
		// The finders stay inherited and work normally.
		String error = "The entity: " + getPersistentClass().getName() +
			" has read-only data-access and cannot be created.";
		
		// HibernateException is unchecked, so misuse shows up only at run time.
		throw new HibernateException(error);
	}
	
	/**
	 * Updating an existing entity in a read-only DAO is an error.
	 */
	public DO update(DO entity) {
		String error = "The entity: " + getPersistentClass().getName() +
			" has read-only data-access and cannot be updated.";
		
		throw new HibernateException(error);
	}

	/**
	 * Deleting an entity in a read-only DAO is an error.
	 */
	public void delete(DOK entityKey) {
		String error = "The entity: " + getPersistentClass().getName() +
			" has read-only data-access and cannot be deleted.";
		
		throw new HibernateException(error);
	}
}
