/*
 * Looks up resource groups, and the resource type ID linked to a group, by group ID, name,
 * resource type or contained resource. The two list finders build a sub-criteria on an association
 * of the group and pass it to the inherited findByCriteria. The other methods run HQL through the
 * Session given at construction and read a single value with uniqueResult.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate {@link ResourceGroupDAI} implementation.
 */
public class ResourceGroupHDAO extends HibernateDAO<ResourceGroup, Long> implements ResourceGroupDAI
{
    /**
     * Constructor.
     * @param session session instance to use to complete queries
     */
    public ResourceGroupHDAO(Session session)
    {
        super(ResourceGroup.class, session);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceGroup> findByResourceType(long resourceTypeId)
    {
        // The sub-criteria joins the resourceType association, so idEq below matches the
        // associated type's ID rather than the group's own ID.
        Criteria criteria = createCriteria().createCriteria(PropertyNames.ResourceGroupProperties.RESOURCE_TYPE);
        criteria = criteria.add(Restrictions.idEq(resourceTypeId));
        return findByCriteria(criteria);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<ResourceGroup> findByResource(long resourceId)
    {
        // Here the join is over the resources collection, so idEq keeps groups that contain a
        // resource with the given ID.
        Criteria criteria = createCriteria().createCriteria(PropertyNames.ResourceGroupProperties.RESOURCES);
        criteria = criteria.add(Restrictions.idEq(resourceId));
        return findByCriteria(criteria);        
    }

    @Override
    public Long findResourceTypeIDByKey(long resourceGroupId)
    {
        String queryString =
            "SELECT resourceGroup.resourceType.id "
                + "FROM ResourceGroup resourceGroup "
                + "WHERE resourceGroup.id = :resourceGroupId";

        Query query = getSession().createQuery(queryString);
        query.setParameter("resourceGroupId", Long.valueOf(resourceGroupId));

        // The query selects only the type's ID path, hence the Long cast; uniqueResult gives null
        // when no group has this ID.
        return (Long) query.uniqueResult();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceGroup findByName(String name)
    {        
        String queryString =
            "SELECT resourceGroup "
                + "FROM ResourceGroup resourceGroup "
                + "WHERE resourceGroup.name = :name";

        Query query = getSession().createQuery(queryString);        
        query.setParameter("name", name);

        // Yields null when no group has this name; Hibernate throws NonUniqueResultException if
        // more than one group shares it.
        return (ResourceGroup) query.uniqueResult();
    }

    @Override
    public Long findResourceTypeByGroupName(String resourceGroupName)
    {
        String queryString =
            "SELECT resourceGroup.resourceType.id FROM ResourceGroup resourceGroup "
                + "WHERE resourceGroup.name = :resourceGroupName";

        Query query = getSession().createQuery(queryString);
        query.setParameter("resourceGroupName", resourceGroupName);

        // Null when the name matches no group, so callers must handle a missing type ID.
        return (Long) query.uniqueResult();
    }
}
