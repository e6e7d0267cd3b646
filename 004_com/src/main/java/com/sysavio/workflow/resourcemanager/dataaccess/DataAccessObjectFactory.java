package com.sysavio.workflow.resourcemanager.dataaccess;

import com.sysavio.workflow.resourcemanager.dataaccess.hibernate.HibernateDAOFactory;

/**
 * Factory for creating DataAccessInterface implementations for accessing the domain objects of the ResourceManager.
 */
public abstract class DataAccessObjectFactory
{
    /**
     * Singleton instance of the HibernateDAOFactory  implementation.
     */
    public static final DataAccessObjectFactory HIBERNATE_FACTORY = new HibernateDAOFactory();

    /**
     * Gets a DataAccessInterface implementation for accessing ResourceTypes.
     *
     * @return a DataAccessInterface implementation for accessing ResourceTypes.
     */
    public abstract ResourceTypeDAI getResourceTypeDAO();

    /**
     * Gets a DataAccessInterface implementation for accessing Resources.
     *
     * @return a DataAccessInterface implementation for accessing Resources.
     */
    public abstract ResourceDAI getResourceDAO();

    /**
     * Gets a DataAccessInterface implementation for accessing ResourceGroups.
     *
     * @return a DataAccessInterface implementation for accessing ResourceGroups.
     */
    public abstract ResourceGroupDAI getResourceGroupDAO();
}
