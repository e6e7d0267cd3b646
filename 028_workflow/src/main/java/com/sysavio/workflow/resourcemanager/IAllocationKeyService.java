package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.entities.Resource;

/**
 * The service provider that manages the logic of the creation of the allocation
 * key and the matching of the allocation keys for the resources.
 * 
 */
public interface IAllocationKeyService {

	/**
	 * Generate allocation key for the given resource.
	 * 
	 * @param resource
	 *            the resource
	 * @return the allocation key
	 */
	public String generateAllocationKey(Resource resource);

	/**
	 * Determine if the given resource is a match to the given allocation key.
	 * 
	 * @param resource
	 *            the resource
	 * @param key
	 *            the value of the key
	 * @return true, if the resource is a match to the given allocation key,
	 *         false, otherwise
	 */
	public boolean isMatch(Resource resource, String key);
}
