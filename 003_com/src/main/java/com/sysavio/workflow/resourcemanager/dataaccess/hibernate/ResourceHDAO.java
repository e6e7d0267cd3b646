/*
 * Hibernate Criteria queries for Resource entities: by resource type, by group membership, by
 * linked user, by active flag, and a paged, sortable search over active resources. Association
 * lookups step into a sub-criteria and restrict the joined entity's id. The active and search
 * queries filter on the root entity and add ordering before the inherited finder runs. Debug
 * logging records the requested sort and the number of rows found.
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

public class ResourceHDAO extends HibernateDAO<Resource, Long> implements
		ResourceDAI {

    private static final Logger log = Logger.getLogger(ResourceHDAO.class);
	
    public ResourceHDAO(Session session) {
		super(Resource.class, session);
	}

	/**
	 * @see ResourceDAI#findByResourceType(long)
	 */
	@SuppressWarnings("unchecked")
	public List<Resource> findByResourceType(long resourceTypeId)
	{
		Criteria criteria = this.createCriteria();
		// Restrictions added after this step apply to the joined resource type, so the id compared
		// is the type's id.
		criteria = criteria.createCriteria("resourceType");
		criteria = criteria.add(Restrictions.idEq(resourceTypeId));
		List<Resource> resources = this.findByCriteria(criteria);
		return resources;
	}
	
	
	/**
	 * @see ResourceDAI#findByResourceGroup(long)
	 */
	@SuppressWarnings("unchecked")
	public List<Resource> findByResourceGroup(long resourceGroupId)
	{
		Criteria criteria = this.createCriteria();
		// Steps into the resourceGroups collection; a resource matches when any of its groups has
		// the given id.
		criteria = criteria.createCriteria("resourceGroups");
		criteria = criteria.add(Restrictions.idEq(resourceGroupId));
		List<Resource> resources = this.findByCriteria(criteria);
		return resources;
	}


	/**
	 * @see com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI#findByActive(boolean)
	 */
	public List<Resource> findByActive(boolean isActive) {
		log.debug("Finding Resources where 'active' is " + isActive + "...");
		// Filters on the root entity directly, so no join is needed.
		Criteria criteria = this.createCriteria(Restrictions.eq("active", isActive));
		// Rows come back with the oldest createDate first.
		criteria.addOrder(Order.asc("createDate"));
		List<Resource> activeList = this.findByCriteria(criteria);
		log.debug("Found Resources(" + activeList.size() + ") where 'active' is " + isActive);
		return activeList;
	}

	/**
	 * @see com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI#findBySearchCriteria(com.sysavio.workflow.util.SearchCriteria)
	 */
	public List<Resource> findBySearchCriteria(SearchCriteria searchCriteria) {
		String logString = "Finding all active Resources by Search Criteria using Ordering: ";
		// This first pass only builds the debug text. Parameters without a sorting order are left
		// out, just as in the ordering loop below.
		for (SearchParameterBase param : searchCriteria.getSearchList()) {
			if (param.getSortingOrder() == null) continue;
			
			logString += param.getSortingOrder() + " for property: ";
			logString += param.getFieldName() + " ";
		}
		log.debug(logString);
		
		// Search results are limited to active resources whatever the search criteria contain.
		Criteria criteria = this.createCriteria(Restrictions.eq("active", true));

		// Paging is set on the root criteria. A records count of zero or less means no row
		// limit.
		criteria.setFirstResult(searchCriteria.getStartingRecordNumber());
		if (searchCriteria.getRecordsCount() > 0) {
			criteria.setMaxResults(searchCriteria.getRecordsCount());
		}

		// Set properties on which to sort
		for (SearchParameterBase param : searchCriteria.getSearchList()) {
			if (param.getSortingOrder() == null) continue;
			
			String orderProperty = param.getFieldName();
			
			// If sorting by Resource Type, must sort by Resource Type Name
			if("resourceType".equals(orderProperty)) {
				// An alias join is needed because resourceType is an associated entity, not a
				// column. Ordering by the alias path sorts by the type's name.
				criteria.createAlias("resourceType", "rt");
				orderProperty = "rt.name";
			}

			switch (param.getSortingOrder()) {
				case ASCENDING:
					criteria.addOrder(Order.asc(orderProperty));
					break;
				case DESCENDING:
					criteria.addOrder(Order.desc(orderProperty));
					break;
				// Any other sorting order value adds no ordering for that field.
				default:
					// Do nothing
					break;
			}
		}

		List<Resource> activeList = this.findByCriteria(criteria);


		log.debug("Found the Resources(" + activeList.size() + ") for the given Search Criteria.");
		
		return activeList;
	}
	
	/**
	 * @see ResourceDAI#findByUser(long)
	 */
	public Resource findByUser(long tokenId) {
		Criteria criteria = this.createCriteria();
		// The given id is matched against the joined user, not the resource. The unique finder
		// then yields the resource linked to that user.
		criteria = criteria.createCriteria("users");
		criteria = criteria.add(Restrictions.idEq(tokenId));
		@SuppressWarnings("unchecked")
		Resource resource = (Resource) this.findUniqueByCriteria(criteria);
		return resource;
	}
}
