/*
 * Hibernate DAO for ResourceType that adds nothing to the generic HibernateDAO operations and
 * works on the session its creator passes in.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceTypeDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;

import org.hibernate.Session;

public class ResourceTypeHDAO extends HibernateDAO<ResourceType, Long> implements ResourceTypeDAI
{
    public ResourceTypeHDAO(Session session)
    {
        super(ResourceType.class, session);
    }
}
