package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * Concrete Hibernate based {@link DataAccessObjectFactory} implementation.
 * Note the constructor takes the SessionFactory as a parameter.
 */
public class HibernateDAOFactory extends DataAccessObjectFactory
{
    /**
     * The hibernate SessionFactory to use to create Sessions.
     */
    private SessionFactory sessionFactory;
    
    /**
     * Constructor.
     * @param sessionFactory the SessionFactory to use to create Sessions
     */
    public HibernateDAOFactory(SessionFactory sessionFactory)
    {
        // The factory holds only the SessionFactory. Each DAO is bound to whatever Session is
        // current when its getter is called.
        this.sessionFactory = sessionFactory;
    }
    
    @Override
    public ResourceTypeDAI getResourceTypeDAO()
    {
        // A new DAO is built on every call. Don't keep one beyond the Session it was given.
        return new ResourceTypeHDAO(getCurrentSession());
    }

    @Override
    public ResourceDAI getResourceDAO()
    {
        return new ResourceHDAO(getCurrentSession());
    }

    @Override
    public ResourceGroupDAI getResourceGroupDAO()
    {
        return new ResourceGroupHDAO(getCurrentSession());
    }

    /**
     * Retrieves the current Hibernate Session.
     * @return the current Session
     */
    protected Session getCurrentSession()
    {
        // Depends on Hibernate's configured current-session context, which throws
        // HibernateException when no Session is bound.
        return this.sessionFactory.getCurrentSession();
    }
}
