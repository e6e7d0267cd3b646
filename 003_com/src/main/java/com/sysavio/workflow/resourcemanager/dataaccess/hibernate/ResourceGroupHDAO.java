/*
 * Hibernate Criteria lookups that find ResourceGroup entities through their associations: resource
 * type, member resources, and items in the group's queue. Each method starts from a root criteria
 * made by the inherited createCriteria and steps into one association with createCriteria. It then
 * restricts that joined entity and passes the criteria to the inherited list finder or unique
 * finder.
 */
package com.sysavio.workflow.resourcemanager.dataaccess.hibernate;

import com.sysavio.workflow.dao.HibernateDAO;
import com.sysavio.workflow.resourcemanager.dataaccess.ResourceGroupDAI;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;

public class ResourceGroupHDAO extends HibernateDAO<ResourceGroup, Long>
		implements ResourceGroupDAI {

	public ResourceGroupHDAO(Session session) {
		super(ResourceGroup.class, session);
	}

	/**
	 * @see ResourceGroupDAI#findByResourceType(long)
	 */
	@SuppressWarnings("unchecked")
	public List<ResourceGroup> findByResourceType(long resourceTypeId)
	{
		Criteria criteria = this.createCriteria();
		// The reassignment makes later restrictions apply to the joined resource type, so idEq
		// compares the type's id, not the group's.
		criteria = criteria.createCriteria("resourceType");
		criteria = criteria.add(Restrictions.idEq(resourceTypeId));
		List<ResourceGroup> resourceGroups = this.findByCriteria(criteria);
		return resourceGroups;
	}


	/**
	 * @see ResourceGroupDAI#findByQueuedToken(long)
	 */
	public ResourceGroup findByQueuedToken(long tokenId) {
		Criteria criteria = this.createCriteria();
		// The path walks through queue into its queuedItems collection, so the tokenId test is
		// made on each queued item. A group matches if any of its items holds the token.
		criteria = criteria.createCriteria("queue.queuedItems");
		criteria = criteria.add(Restrictions.eq("tokenId", tokenId));
		@SuppressWarnings("unchecked")
		ResourceGroup resourceGroup = (ResourceGroup) this.findUniqueByCriteria(criteria);
		return resourceGroup;
	}


	/**
	 * @see ResourceGroupDAI#findByQueuedItem(long)
	 */
	public ResourceGroup findByQueuedItem(long resourceGroupQueueItemId) {
		Criteria criteria = this.createCriteria();
		criteria = criteria.createCriteria("queue.queuedItems");
		// Here idEq targets the queued item's own id, not its tokenId as in findByQueuedToken.
		criteria = criteria.add(Restrictions.idEq(resourceGroupQueueItemId));
		@SuppressWarnings("unchecked")
		ResourceGroup resourceGroup = (ResourceGroup) this.findUniqueByCriteria(criteria);
		return resourceGroup;
	}


	/**
	 * @see ResourceGroupDAI#findByResource(long)
	 */
	@SuppressWarnings("unchecked")
	public List<ResourceGroup> findByResource(long resourceId) {
		Criteria criteria = this.createCriteria();
		// Matches groups whose resources collection contains a resource with the given id.
		criteria = criteria.createCriteria("resources");
		criteria = criteria.add(Restrictions.idEq(resourceId));
		List<ResourceGroup> resourceGroups = this.findByCriteria(criteria);
		return resourceGroups;
	}


}
