/*
 * Hibernate queries that find resource groups through their associations: resource type, queued
 * items and member resources. Each query opens a sub-criteria on the association, so the id or
 * property restriction applies to the joined entity rather than to the group.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ResourceGroupHDAO extends HibernateDAO<ResourceGroup, Long> implements ResourceGroupDAI
{
    public ResourceGroupHDAO(Session session)
    {
        super(ResourceGroup.class, session);
    }

    @Override
    public List<ResourceGroup> findByResourceType(long resourceTypeId)
    {
        // The nested criteria joins resourceType, so idEq matches the type's id, not the group's.
        Criteria criteria = createCriteria().createCriteria("resourceType");

        criteria = criteria.add(Restrictions.idEq(resourceTypeId));

        return findByCriteria(criteria);
    }

    @Override
    public ResourceGroup findByQueuedToken(long tokenId)
    {
        Criteria criteria = createCriteria();

        // The path goes through the group's queue to its queued items, and the tokenId restriction
        // filters those items.
        criteria = criteria.createCriteria("queue.queuedItems");

        criteria = criteria.add(Restrictions.eq("tokenId", tokenId));

        // A unique result is requested, so a token is expected to sit in at most one group's
        // queue.
        return findUniqueByCriteria(criteria);
    }

    @Override
    public ResourceGroup findByQueuedItem(long resourceGroupQueueItemId)
    {
        Criteria criteria = createCriteria().createCriteria("queue.queuedItems");

        criteria = criteria.add(Restrictions.idEq(resourceGroupQueueItemId));

        return findUniqueByCriteria(criteria);
    }

    @Override
    public List<ResourceGroup> findByResource(long resourceId)
    {
        // Joins the resources collection; idEq matches a member resource's id.
        Criteria criteria = createCriteria().createCriteria("resources");

        criteria = criteria.add(Restrictions.idEq(resourceId));

        return findByCriteria(criteria);
    }
}
