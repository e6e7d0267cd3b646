/*
 * Builds a new Hibernate DAO on every call and binds it to the session that HibernateContext
 * reports as current at that moment. A DAO obtained earlier keeps the session that was current
 * when it was built.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateContext;
import com.sysavio.workflow.resourcemanager.dataaccess.DataAccessObjectFactory;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;

import org.hibernate.Session;

public class HibernateDAOFactory extends DataAccessObjectFactory
{
    @Override
    public ResourceTypeDAI getResourceTypeDAO()
    {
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
     * Protected so a subclass can supply the session differently.
     */
    protected Session getCurrentSession()
    {
        return HibernateContext.getContext().getCurrentSession();
    }
}
