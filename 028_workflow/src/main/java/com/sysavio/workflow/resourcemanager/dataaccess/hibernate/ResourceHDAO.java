package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceDAI;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceState;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Hibernate Resource DAO. 
 */
public class ResourceHDAO extends HibernateDAO<Resource, Long> implements ResourceDAI
{
    private static final Logger LOGGER = Logger.getLogger(ResourceHDAO.class);
    
    public ResourceHDAO(Session session)
    {
        super(Resource.class, session);
    }

    /**
     * Returns every resource, active or not, whose type has the given id.
     */
    public List<Resource> findByResourceType(long resourceTypeId)
    {
    	// Create the Alias for navigating to ResourceType
    	Criteria criteria = createCriteria().createCriteria("resourceType");
    	
    	// add restriction for 'Type'
    	criteria = criteria.add(Restrictions.idEq(resourceTypeId));

        // Return the results
        return findByCriteria(criteria);
    }

	/**
	 * Returns every resource, active or not, that belongs to the group with the given id.
	 */
	public List<Resource> findByResourceGroup(long resourceGroupId)
	{
		// Create base Criteria
		Criteria criteria = createCriteria();

		// Create the Alias for navigating to the Resource Groups
    	criteria = criteria.createCriteria("resourceGroups");
    	
    	// add restriction for 'id'
    	criteria = criteria.add(Restrictions.idEq(resourceGroupId));

        // Return the results
        return findByCriteria(criteria);
	}

	/**
	 * Results are ordered oldest first by createDate.
	 */
	public List<Resource> findByActive(boolean isActive)
	{
		LOGGER.debug("Finding Resources where 'active' is " + isActive + "...");
	
		// Create the criteria
        Criteria criteria = createCriteria(Restrictions.eq("active", isActive));
		
        // Add the order
        criteria.addOrder(Order.asc("createDate"));
        
        // Find the matching records
        List<Resource> activeList = findByCriteria(criteria);
        
    	LOGGER.debug("Found Resources(" + activeList.size() +") where 'active' is " + isActive);
		
		return activeList;
	}

	/**
	 * Returns null when the id is unknown or the resource is inactive.
	 */
	public Resource findByKey(Long id)
	{
        // Create Criteria
        Criteria criteria = createCriteria(Restrictions.eq("id", id), Restrictions.eq("active", true));
			
	    // Only looking for a single record
	    return (Resource)criteria.uniqueResult();
	}

	/**
	 * uniqueResult throws if two active resources share the name; isNameUnique checks for such
	 * duplicates.
	 */
	public Resource findByName(String name)
	{
        // A null name returns null without querying. Inactive resources are never returned.
        if (name == null) { return null; }

		// Create Criteria
		Criteria criteria = createCriteria(Restrictions.eq("name", name), Restrictions.eq("active", true));
			
	    // Only looking for a single record
	    return (Resource)criteria.uniqueResult();
	}

	public Resource findByUserName(String userName)
	{
        if (userName == null) { return null; }

		// Create Criteria
        Criteria criteria = createCriteria(Restrictions.eq("userName", userName), Restrictions.eq("active", true));
			
	    // Only looking for a single record
	    return (Resource)criteria.uniqueResult();
	}

	public Resource findByConnectionString(String connectionString)
	{
        if (connectionString == null) { return null; }

		// Create Criteria
		Criteria criteria = createCriteria(Restrictions.eq("connectionString", connectionString), Restrictions.eq("active", true));
			
	    // Only looking for a single record
	    return (Resource)criteria.uniqueResult();
	}


	/**
	 * Sort orders other than ASCENDING and DESCENDING fall through the switch below and add no
	 * ordering.
	 */
	@SuppressWarnings("incomplete-switch")
	public List<Resource> findBySearchCriteria(SearchCriteria searchCriteria) {

		List<Resource> activeList;

		String logString = "Finding all active Resources by Search Criteria using Ordering: ";

		// This pass only builds the debug message. Parameters without a sorting order are skipped
		// here and in the ordering pass below.
		for(SearchParameterBase param : searchCriteria.getSearchList()) {
			if (param.getSortingOrder() == null) {
				continue;
			}

			logString += param.getSortingOrder() + " for property: ";
			logString += param.getFieldName() + " ";
		}

		LOGGER.debug(logString);

		// Initial query for active resources
		Criteria criteria = createCriteria(Restrictions.eq("active", true));


		// Paging is set on the root criteria before any join for sorting is added.
		criteria.setFirstResult(searchCriteria.getStartingRecordNumber());

		// A count of zero or less leaves the result size unlimited.
		if (searchCriteria.getRecordsCount() > 0) {
			criteria.setMaxResults(searchCriteria.getRecordsCount());
		}

		for(SearchParameterBase param : searchCriteria.getSearchList()) {
			if (param.getSortingOrder() == null) {
				continue;
			}

			String orderProperty = param.getFieldName();
			// Sorting by resourceType joins to the type through an alias and sorts on its name;
			// sort fields listed after this one still resolve against Resource.
			if ("resourceType".equals(orderProperty)) {
				criteria.createAlias("resourceType", "rt");
				orderProperty = "rt.name";
			}

			switch(param.getSortingOrder()) {
				case ASCENDING:	criteria.addOrder(Order.asc(orderProperty));
					break;
				case DESCENDING: criteria.addOrder(Order.desc(orderProperty));
					break;
			}
		}

		// Find the matching records
		activeList = findByCriteria(criteria);

		LOGGER.debug("Found the Resources(" + activeList.size() +") for the given Search Criteria.");

		return activeList;
	}

	/**
	 * Returns null when no active resource has the id.
	 */
	public Long findResourceTypeIDByKey(long resourceId)
	{
		String queryString = "SELECT resource.resourceType.id FROM Resource resource " +
							"WHERE resource.id = :resourceId and resource.active = true";
		
		// Create the Query
		Query query = getSession().createQuery(queryString);
		
		// Set the query parameter for the Resource ID
		query.setParameter("resourceId", new Long(resourceId));
		
		// Execute the query for a single result
		return (Long)query.uniqueResult();
	}


	public Long findResourceTypeByResourceName(String resourceName)
	{
		String queryString = "SELECT resource.resourceType.id FROM Resource resource " +
										"WHERE resource.name = :resourceName and resource.active = true";

		// Create the Query
		Query query = getSession().createQuery(queryString);

		// Set the query parameter for the Resource Name
		query.setParameter("resourceName", resourceName);

		// Execute the query for a single result
		return (Long)query.uniqueResult();
	}

	public Long findResourceTypeIDByUserName(String userName)
	{
        if (userName == null) { return null; }

		String queryString = "SELECT resource.resourceType.id FROM Resource resource " +
											"WHERE resource.userName = :userName and resource.active = true";
		
		// Create the Query
		Query query = getSession().createQuery(queryString);
		
		// Set the query parameter for the user name
		query.setParameter("userName", userName);
		
		// Execute the query for a single result
		return (Long)query.uniqueResult();
	}

	public Long findResourceTypeIDByConnectionString(String connectionString)
	{
        if (connectionString == null) { return null; }

		String queryString = "SELECT resource.resourceType.id FROM Resource resource " +
										"WHERE resource.connectionString = :connectionString and resource.active = true";
		
		// Create the Query
		Query query = getSession().createQuery(queryString);
		
		// Set the query parameter for the connection string
		query.setParameter("connectionString", connectionString);
		
		// Execute the query for a single result
		return (Long)query.uniqueResult();
	}

	/**
	 * A count query returns one row even when nothing matches, so count is 0 rather than null.
	 */
	public int countByActive() {

		// setting up HQL query
    	String queryString = "SELECT count(resource) FROM Resource resource " +
    			                   "WHERE resource.active = true";

    	// Create the query
    	Query query = getSession().createQuery(queryString);

    	// Execute query and return the count value
    	Long count = (Long)query.uniqueResult();

    	// Return the results
    	return count.intValue();
	}
	
	public int countByErrorStates() {

		// setting up HQL query
    	String queryString = "SELECT count(resource) FROM Resource resource " +
    			                   "WHERE resource.active = true and resource.operationalStateId IN (:values)";

    	// Create the query
    	Query query = getSession().createQuery(queryString);
    	
    	// Only the operational state is checked. A resource is counted once if its state is any of
    	// these three error states.
    	List<Integer> values = new ArrayList<Integer>();
    	values.add(new Integer(ResourceState.ERROR.getId()));
    	values.add(new Integer(ResourceState.HEARTBEAT_ERROR.getId()));
    	values.add(new Integer(ResourceState.INITIALIZATION_ERROR.getId()));
    	
    	query.setParameterList("values", values);
    	    	
    	// Execute query and return the count value
    	Long count = (Long)query.uniqueResult();

    	// Return the results
    	return count.intValue();
	}


	/**
	 * Any other active resource with the same name makes this false. The entity's own row is
	 * excluded by id, and inactive rows never conflict. A new entity has id -1, so every active
	 * row is compared.
	 */
	public boolean isNameUnique(Resource resourceEntity)
	{
		
		String queryString = "SELECT count(resource) FROM Resource resource " +
										"WHERE resource.id != :resourceId and resource.active = true and resource.name = :name";

		// Create the Query
		Query query = getSession().createQuery(queryString);
		
		// Set the query parameters for the Resource ID and name
		query.setParameter("resourceId", new Long(resourceEntity.getId()));
		query.setParameter("name", resourceEntity.getName());
		
		// Get the count and return true if the count is equal to zero
		Long count = (Long)query.uniqueResult();
		return (count.intValue() == 0);
	}

	public boolean isConnectionStringUnique(Resource resourceEntity)
	{
		
		String queryString = "SELECT count(resource) FROM Resource resource " +
								"WHERE resource.id != :resourceId and resource.active = true and resource.connectionString = :connectionString";

		// Create the Query
		Query query = getSession().createQuery(queryString);
		
		// Set the query parameters for the Resource ID and connection string
		query.setParameter("resourceId", new Long(resourceEntity.getId()));
		query.setParameter("connectionString", resourceEntity.getConnectionString());
		
		// Get the count and return true if the count is equal to zero
		
		Long count = (Long)query.uniqueResult();
		return (count.intValue() == 0);
	}

	/**
	 * Unlike the finders, this does not filter on active, so an existing but inactive resource is
	 * reported as false.
	 */
	public boolean isActive(long resourceId) {

		String queryString = "SELECT resource.active FROM Resource resource " +
				"WHERE resource.id = :resourceId";

		// Create the Query
		Query query = getSession().createQuery(queryString);

		// Set the query parameter for the Resource ID
		query.setParameter("resourceId", new Long(resourceId));

		// An unknown resource is reported as inactive

		Boolean active = (Boolean)query.uniqueResult();

		return active == null ? false : active.booleanValue();
	}
}
