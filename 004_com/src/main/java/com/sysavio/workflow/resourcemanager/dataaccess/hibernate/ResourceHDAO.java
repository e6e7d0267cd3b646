/*
 * Hibernate queries for Resources by type, group, active flag, user, and paged, ordered search
 * criteria. Lookups by association open a sub-criteria, so the restriction applies to the joined
 * entity. The search query always limits results to active resources and applies the criteria's
 * ordering in list order.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

public class ResourceHDAO extends HibernateDAO<Resource, Long> implements ResourceDAI
{
    private static final Logger log = Logger.getLogger(ResourceHDAO.class);

    public ResourceHDAO(Session session)
    {
        super(Resource.class, session);
    }

    @Override
    public List<Resource> findByResourceType(long resourceTypeId)
    {
        Criteria criteria = createCriteria().createCriteria("resourceType");
        // idEq applies to the joined resourceType, so this matches the type's id.
        criteria = criteria.add(Restrictions.idEq(resourceTypeId));

        return findByCriteria(criteria);
    }

    @Override
    public List<Resource> findByResourceGroup(long resourceGroupId)
    {
        Criteria criteria = createCriteria();
        criteria = criteria.createCriteria("resourceGroups");
        criteria = criteria.add(Restrictions.idEq(resourceGroupId));

        return findByCriteria(criteria);
    }

    @Override
    public List<Resource> findByActive(boolean isActive)
    {
        log.debug("Finding Resources where 'active' is " + isActive + "...");
        Criteria criteria = createCriteria(Restrictions.eq(PropertyNames.ResourceProperties.ACTIVE, isActive));
        // Results come back oldest createDate first.
        criteria.addOrder(Order.asc("createDate"));
        List<Resource> activeList = findByCriteria(criteria);
        log.debug("Found Resources(" + activeList.size() + ") where 'active' is " + isActive);

        return activeList;
    }

    @Override
    public List<Resource> findBySearchCriteria(SearchCriteria searchCriteria)
    {

        // This first pass only builds the log text; parameters without a sorting order are
        // skipped, as in the ordering pass below.
        String logString = "Finding all active Resources by Search Criteria using Ordering: ";

        for (SearchParameterBase param : searchCriteria.getSearchList())
        {
            if (param.getSortingOrder() == null)
                continue;

            logString += param.getSortingOrder() + " for property: ";
            logString += param.getFieldName() + " ";
        }

        log.debug(logString);

        //initialize criteria
        Criteria criteria = createCriteria(Restrictions.eq(PropertyNames.ResourceProperties.ACTIVE, true));

        //set the desired page
        criteria.setFirstResult(searchCriteria.getStartingRecordNumber());
        // A records count of zero or less sets no limit, so every active resource from the
        // starting record on is returned.
        if (searchCriteria.getRecordsCount() > 0)
        {
            criteria.setMaxResults(searchCriteria.getRecordsCount());
        }

        //apply ordering
        for (SearchParameterBase param : searchCriteria.getSearchList())
        {
            if (param.getSortingOrder() == null)
                continue;

            String orderProperty = param.getFieldName();
            // resourceType is an association, so ordering on it needs an alias join and sorts by
            // the type's name; for example "resourceType" ascending becomes
            // Order.asc("resourceType.name").
            if ("resourceType".equals(orderProperty))
            {
                criteria.createAlias(PropertyNames.ResourceProperties.RESOURCE_TYPE, PropertyNames.ResourceProperties.RESOURCE_TYPE);
                orderProperty = PropertyNames.ResourceProperties.RESOURCE_TYPE + "." + PropertyNames.ResourceTypeProperties.NAME;
            }

            // Orders are added in search-list order, so earlier parameters take priority; any
            // other sorting value adds no order.
            switch (param.getSortingOrder())
            {
                case ASCENDING:
                    criteria.addOrder(Order.asc(orderProperty));
                    break;
                case DESCENDING:
                    criteria.addOrder(Order.desc(orderProperty));
                    break;
                default:
                    break;
            }
        }

        List<Resource> activeList = findByCriteria(criteria);
        log.debug("Found the Resources(" + activeList.size() + ") for the given Search Criteria.");
        return activeList;
    }

    @Override
    public Resource findByUser(long tokenId)
    {
        // Joins the users collection and matches the user element whose id equals the token id,
        // expecting at most one resource.
        Criteria criteria = createCriteria().createCriteria(PropertyNames.ResourceProperties.RESOURCE_USERS);

        criteria = criteria.add(Restrictions.idEq(tokenId));

        return findUniqueByCriteria(criteria);
    }
}
