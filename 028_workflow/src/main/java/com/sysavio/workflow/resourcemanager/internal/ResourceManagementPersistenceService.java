package com.sysavio.workflow.resourcemanager.internal;

import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.hibernate.HibernateDAOFactory;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

/**
 * Persistence service. Contains Hibernate session factory and
 * DAO factory. Responsible for managing transactions.
 *
 */
public class ResourceManagementPersistenceService extends ResourceManagementService implements IHibernatePersistenceService {

    private final SessionFactory sessionFactory;

    private DataAccessObjectFactory daoFactory;

    private static final Logger LOGGER = Logger.getLogger(ResourceManagementPersistenceService.class);

    /**
     * Creates a persistence service using the given session factory.
     * @param sessionFactory Hibernate session factory, may not be null.
     */
    public ResourceManagementPersistenceService(final SessionFactory sessionFactory) {
        this.sessionFactory = sessionFactory;
    }

    /**
     * Returns the session factory associated with this persistence service.
     * @return Session factory.
     */
    @Override
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Returns the current hibernate session.
     * @return Current hibernate session.
     */
    @Override
    public Session getCurrentSession() {
        // The result depends on the session factory's current-session context configuration.
        return sessionFactory.getCurrentSession();
    }

    /**
     * Begins a transaction on the given session.
     * @param session Persistence session, may not be null.
     */
    @Override
    public void beginTransaction(final Session session) {
        // A new transaction starts only from NOT_ACTIVE. Any other status leaves the transaction
        // as is, so repeated calls within an open transaction do nothing.
        if (!session.getTransaction().isActive()) {
            session.getTransaction().begin();
        }
    }

    /**
     * Commits a transaction on the given session.
     * @param session Persistence session, may not be null.
     */
    @Override
    public void commitTransaction(final Session session) {
        // Only an ACTIVE transaction is committed. Any other status, including one marked for
        // rollback only, is left untouched here.
        if (session.getTransaction().isActive()) {
            session.getTransaction().commit();
        }
    }

    /**
     * Rollsback a transaction on the given session.
     * @param session Persistence session, may not be null.
     */
    @Override
    public void rollbackTransaction(final Session session) {
        try {
            final Transaction transaction = session.getTransaction();
            // canRollback skips states where rollback is not allowed. A runtime failure during
            // rollback is logged and swallowed, so a rollback on an error path does not replace
            // the original exception.
            if (transaction.isActive()) {
                transaction.rollback();
            }
        } catch (RuntimeException ex) {
            LOGGER.error("Failed to roll back the transaction.", ex);
        }
    }

    /**
     * Returns the DAO factory registered for this service.
     * @return DAO factory.
     */
    @Override
    public DataAccessObjectFactory getDataAccessObjectFactory() {
        return daoFactory;
    }

    /**
     * Starts the service. This creates the DAO factory.
     */
    @Override
    public void start() {
        // The DAO factory exists only between start and stop. Before start or after stop,
        // getDataAccessObjectFactory returns null.
        daoFactory = new HibernateDAOFactory(sessionFactory);
    }

    /**
     * Stops the service. This clears the DAO factory.
     */
    @Override
    public void stop() {
        daoFactory = null;
    }

}
