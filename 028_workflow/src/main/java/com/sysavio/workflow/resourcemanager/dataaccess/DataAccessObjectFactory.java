package com.sysavio.workflow.resourcemanager.dataaccess;

/**
 * Abstract Factory for providing concrete implementations of the DAO interfaces.
 */
public abstract class DataAccessObjectFactory 
{
    /**
     * Method to retrieve the DAO for the ResourceType entity.
     */
    public abstract ResourceTypeDAI getResourceTypeDAO();
    
    /**
     * Method to retrieve the DAO for the Resource entity.
     */
    public abstract ResourceDAI getResourceDAO();
    
    /**
     * Method to retrieve the DAO for the ResourceGroup entity.
     */
    public abstract ResourceGroupDAI getResourceGroupDAO();
}
