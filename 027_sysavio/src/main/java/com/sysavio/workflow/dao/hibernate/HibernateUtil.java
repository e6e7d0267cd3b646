package com.sysavio.workflow.dao.hibernate;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.impl.SessionFactoryImpl;

/**
 * <code>HibernateUtil</code> provides a central access point for the session factory for
 * the life of the application.
 */
public class HibernateUtil {
    /**
     * Stays null until initialize or setSessionFactory runs, and again after close;
     * getSessionFactory returns that null.
     */
    private static SessionFactory sessionFactory;
    private static DataSource dataSource;

    private static final String HIBERNATE_CONFIG_RESOURCE = "/com/sysavio/workflow/dao/hibernate.cfg.xml";

    private static final Logger logger = Logger.getLogger(HibernateUtil.class);

    /**
     * Initializes the Hibernate configuration.
     */
    public static void initialize() {
        try {
            Configuration configuration = new Configuration();
            // Settings are read from the classpath resource named above.
            configuration.configure(HIBERNATE_CONFIG_RESOURCE);
            sessionFactory = configuration.buildSessionFactory();
        } catch (Throwable ex) {
            logger.warn("Errors in initializing Hibernate Configuration: " + ex);
            // Any failure, Errors included, is logged and rethrown as an Error. The field keeps
            // its previous value in that case.
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Returns the current hibernate session factory.
     * @return <code>org.hibernate.SessionFactory</code>.
     */
    public static org.hibernate.SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    /**
     * Sets the hibernate session factory to the specified value.
     * @param sessionFactory the new value.
     */
    public static void setSessionFactory(SessionFactoryImpl sessionFactory) {
        HibernateUtil.sessionFactory = sessionFactory;
    }

    /**
     * Returns the current data source.
     * @return <code>javax.sql.DataSource</code>.
     */
    public static DataSource getDataSource() {
        return dataSource;
    }

    /**
     * Closes the current session factory.
     */
    public static void close() {
        if (sessionFactory != null) {
            sessionFactory.close();
            // Cleared after closing, so a second close does nothing and getSessionFactory returns
            // null until initialize runs again.
            sessionFactory = null;
        }
    }
}
