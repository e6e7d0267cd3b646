/*
 * Maps a resource type's system ID to its database primary key with one HQL query over the Session
 * given at construction. The other persistence operations come from the inherited generic DAO.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Hibernate {@link ResourceTypeDAI} implementation.
 */
public class ResourceTypeHDAO extends HibernateDAO<ResourceType, Long> implements ResourceTypeDAI
{
    /**
     * Constructor.
     * @param session the session instance to use to complete queries
     */
    public ResourceTypeHDAO(Session session)
    {
        super(ResourceType.class, session);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long findIDBySystemID(String systemId)
    {
        String queryString =
            "SELECT resourceType.id "
                + "FROM ResourceType resourceType "
                + "WHERE resourceType.systemId = :systemId";

        Query query = getSession().createQuery(queryString);
        query.setParameter("systemId", systemId);

        // Returns null if no type has this system ID; Hibernate throws NonUniqueResultException if
        // several do.
        return (Long) query.uniqueResult();
    }

}
