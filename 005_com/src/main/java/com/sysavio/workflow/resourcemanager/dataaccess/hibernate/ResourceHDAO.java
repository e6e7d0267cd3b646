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

/**
 * Access object for Hibernate OR mapping to work with Resource Objects.
 * 
 */
public class ResourceHDAO extends HibernateDAO<Resource, Long> implements ResourceDAI {

	private static final Logger log = Logger.getLogger(ResourceHDAO.class);

	/**
	 * Construct and return the object with the provided hibernate session.
	 * 
	 * @param session - the hibernate Session to use for object access
	 */
	public ResourceHDAO(Session session) {
		super(Resource.class, session);
	}

	// --- from ResourceDAI

	/**
	 * Find all Resources associated to the given Resource Type
	 * 
	 * @param resourceTypeId - the Id of the ResourceType to match
	 * 
	 * @return  List of Resources
	 */
	@Override
	public List<Resource> findByResourceType(long resourceTypeId) {
		Criteria crit = createCriteria();
		// The sub-criteria on "resourceType" makes idEq match the Resource Type's id, not the
		// Resource's own id.
		crit = crit.createCriteria("resourceType");
		crit = crit.add(Restrictions.idEq(Long.valueOf(resourceTypeId)));
		return this.findByCriteria(crit);
	}

	/**
	 * Find all Resources associated to the given Resource Group
	 * 
	 * @param resourceGroupId - the Id of the ResourceGroup to match
	 * 
	 * @return  List of Resources
	 */
	@Override
	public List<Resource> findByResourceGroup(long resourceGroupId) {
		Criteria crit = createCriteria();
		// This joins through the resourceGroups collection, so the Resources returned are those
		// that belong to the given group.
		crit = crit.createCriteria("resourceGroups");
		crit = crit.add(Restrictions.idEq(Long.valueOf(resourceGroupId)));
		return this.findByCriteria(crit);
	}

	/**
	 * Find all Resources with the given active status, ordered by creation date.
	 * 
	 * @param active - the active status of the Resource to match.
	 * @return  List of Resources
	 */
	@Override
	public List<Resource> findByActive(boolean active) {
		log.debug("Finding Resources where 'active' is "+ active + "...");
		// Results are sorted oldest first by createDate.
		Criteria searchCriteria = createCriteria(Restrictions.eq("active", Boolean.valueOf(active)));
		searchCriteria.addOrder(Order.asc("createDate"));

		List<Resource> resourcesList = findByCriteria(searchCriteria);
		log.debug("Found Resources("+resourcesList.size()+") where 'active' is " + active);
		return resourcesList;
	}

	/**
	 * Find all active Resources, paged and ordered according to the given Search Criteria.
	 * Each SearchParameter with a sorting order adds an order on its field name; sorting by
	 * "resourceType" orders by the name of the Resource Type.
	 * 
	 * @param searchCriteria - the SearchCriteria containing the SearchParameters for this search request.
	 * 
	 * @return List of Resources matching the Search Criteria.
	 */
	@Override
	public List<Resource> findBySearchCriteria(SearchCriteria searchCriteria) {
		StringBuilder logMessageBuffer = new StringBuilder("Finding all active Resources by Search Criteria using " +
				"Ordering: ");
		String fieldName;
		// This loop only builds the log message. The ordering itself is added further down.
		for (SearchParameterBase searchParameter : searchCriteria.getSearchList()) {
			if (searchParameter.getSortingOrder() == null) {
				continue;
			} else {
				logMessageBuffer.append(searchParameter.getSortingOrder()).append(" for property: ");
				fieldName = searchParameter.getFieldName();
				logMessageBuffer.append(fieldName).append(" ");
			}
		}
		log.debug(logMessageBuffer.toString());

		Criteria searchCriteriaInternal = createCriteria(Restrictions.eq("active", Boolean.TRUE)); 
		// A records count of zero or less means no page size limit is set.
		searchCriteriaInternal.setFirstResult(searchCriteria.getStartingRecordNumber());
		if (searchCriteria.getRecordsCount() > 0) {
			searchCriteriaInternal.setMaxResults(searchCriteria.getRecordsCount());
		}

		/*
		 * Add an order clause for every SearchParameter that has a sorting order (in order).
		 */
		for (SearchParameterBase searchParameter : searchCriteria.getSearchList()) {
			if (searchParameter.getSortingOrder() == null) {
				continue;
			} else {
				fieldName = searchParameter.getFieldName();
				if ("resourceType".equals(fieldName)) { // special case
					// order by the name of the associated Resource Type
					searchCriteriaInternal.createAlias("resourceType", "rt");
					fieldName = "rt.name";
				}
				switch (searchParameter.getSortingOrder()) {
				case ASCENDING :
					searchCriteriaInternal.addOrder(Order.asc(fieldName));
					break;
				case DESCENDING :
					searchCriteriaInternal.addOrder(Order.desc(fieldName));
					break;
				default :
					break; // don't add an order
				}
			}
		}

		List<Resource> resourcesList = findByCriteria(searchCriteriaInternal);

		log.debug("Found the Resources("+resourcesList.size()+") for the given Search Criteria.");
		return resourcesList;
	}

	/**
	 * Find the Resource that is associated to the given tokenId.
	 * 
	 * @param tokenId - the  Id of the Token belonging to the system User whose Resource is being searched for.
	 * 
	 * @return  Resource
	 */
	@Override
	public Resource findByUser(long tokenId) {
		Criteria crit = createCriteria();
		// The id matched is the id of the entity in the users association, which is the token id
		// passed in.
		crit = crit.createCriteria("users");
		crit = crit.add(Restrictions.idEq(Long.valueOf(tokenId)));
		return this.findUniqueByCriteria(crit);
	}
}
