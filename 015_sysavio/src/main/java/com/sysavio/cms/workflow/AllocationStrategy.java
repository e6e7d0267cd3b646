package com.sysavio.cms.workflow;

import com.sysavio.workflow.web.neptune.NeptuneClient;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.IPersistenceService;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroupQueueItem;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.AllocationUtility;
import com.sysavio.workflow.resourcemanager.mgmt.allocation.IKeyBasedAllocationStrategy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;

/**
 * This implementation of <code>IKeyBasedAllocationStrategy</code> takes
 * the titleId as the key for allocating a resource to the process. If 
 * titleId is provided, it tries to allocate an available resource from the
 * resources whose users are associated with the title, and allocates nothing
 * if there is none. If there is no titleId provided, it tries to allocate
 * any available resource from the pool.
 * 
 */
public class AllocationStrategy implements IKeyBasedAllocationStrategy {

	
	private static final String TITLE_ID = "titleId";
	
	/**
	 * Only resource types whose system id equals this value are served. For any other type,
	 * allocateResource returns null before it reads the queue.
	 */
	private static final String SYSTEM_ID = "04";
	
	private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(AllocationStrategy.class));
	
	private static final String USER = "user";
	
	private static final String RESOURCE_LIST = "resourceList";
	/**
	 * {@inheritDoc}
	 */
    public Resource allocateResource(ResourceGroup group, String key) {
    	// Ignore the key parameter, get it from the token.
    	return allocateResource(group);
    }
    
	/**
	 * {@inheritDoc}
	 */
	public Resource allocateResource(ResourceGroup group) {
		
		ResourceType rt = group.getResourceType();
		if (!checkResourceType(rt)) {
			logger.warn("Invalid resource type " + rt.getName() +
					" of group " + group.getName());
			return null;
		}

		try {
	        // The token waiting at the head of the group's queue decides the title. Any failure
	        // here, including a missing queue item, is caught below and yields no allocation.
	        ResourceGroupQueueItem item = group.getQueue().getCurrent();
	        CustomToken token = getToken(item.getTokenId());
	        if (token == null) return null;
	        logger.debug(token);
	        return findResourceToAllocate(group, token);
		} catch (Throwable t) {
			logger.warn("No resource allocated from group " + group.getName(), t);
			return null;
		}

	}
	
	protected Resource findResourceToAllocate(ResourceGroup group, CustomToken token) throws IOException {
        Long titleId = getTitleId(token);
        // A missing or non-numeric title id falls back to a random pick from the whole pool.
        if (titleId == null) return findResourceToAllocate(group);
        logger.debug("Trying to allocate a resource for title " + titleId);
    	
    	// If the user lookup fails, this list is empty, so every resource is skipped and null is
    	// returned. Otherwise the first available match in the set's iteration order wins.
    	List<String> users = getAssociatedUsers(titleId);
        Set<Resource> resources = group.getResources();
        Iterator<Resource> itor = resources.iterator();
        while (itor.hasNext()) {
        	Resource r = itor.next();
        	// Only allocate available resource
        	if (!isAvailable(r)) continue;
        	String user = r.getUserName();
        	if (users.contains(user))
        		return r;
        }
        logger.debug("No resource available for title " + titleId);
        return null;
	}
	
	protected Resource findResourceToAllocate(ResourceGroup group) {
        List<Resource> resources = new ArrayList<Resource>(group.getResources());
        // This shuffles a copy, so the group's own set is left untouched. Repeated allocations
        // then spread over resources instead of always taking the first in set order.
        Collections.shuffle(resources);
    	Iterator<Resource> itor = resources.iterator();
        while (itor.hasNext()) {
        	Resource r = itor.next();
        	// Only allocate available resource
        	if (AllocationUtility.isResourceAvailable(r))
            	return r;
        }
        return null;		
	}
	
	/**
	 * Overriding this hook affects only the title-based path. The pool path calls
	 * AllocationUtility directly.
	 */
	protected boolean isAvailable(Resource resource) {
		return AllocationUtility.isResourceAvailable(resource);
	}
	
	
	/**
	 * Get the associated users for the given titleId.
	 * 
	 * @param titleId
	 * @return Users associated with the given titleId
	 */
	@SuppressWarnings("unchecked")
	private List<String> getAssociatedUsers(Long titleId) {
		List<String> users = new ArrayList<String>();
    
        try {
        	// The path is the title id followed by "/users". For example, title 42 gives
        	// "42/users".
        	NeptuneClient<Map> request = new NeptuneClient<Map>(NeptuneClient.Route.TITLE_USERS, titleId + "/users");
        	Map<?, ?> map = request.invoke(Map.class, null);
			// The expected response shape is resourceList -> user -> a list of maps, each holding
			// userName. A missing level throws, the catch below logs it, and an empty list is
			// returned.
			Map<String, Object> resourceMap = (Map<String, Object>)map.get(RESOURCE_LIST);
			users =  getItems((List<Map<String, Object>>)resourceMap.get(USER));
        }catch (Exception e) {
        	logger.warn("Failed to get users for the given titleId: "+titleId, e);
        }
		return users;
	}
	
	/**
	 * Get the title id context variable from token.
	 * 
	 * @param token
	 * @return the title id, or null if it is missing or not a number
	 */
	protected Long getTitleId(CustomToken token) {
        ContextInstance ci = token.getProcessInstance().getContextInstance();
        Object value = ci.getVariable(TITLE_ID);
        if (value == null) return null;
        Long id = null;
        try {
        	// Parsing the string form accepts both a Long and a numeric String. Any other value
        	// yields null.
        	id = Long.parseLong(value.toString());
        } catch (NumberFormatException ex) {}    			
        return id;
    }
	
	protected CustomToken getToken(long id) {
        ServiceRegistry registry = ServiceRegistry.getDefault();
        IPersistenceService service =
            registry.lookup(IPersistenceService.class);
        // Without the persistence service there is no token, so allocateResource returns null.
        if (service == null) {
            logger.warn("Cannot get token, service is unavailable");
            return null;
        }
        return service.getToken(id);
	}
	
    /**
     * Check the resource type, makes sure only resource type for current
     * workflow can calls this allocation strategy.
     * 
     * @param type
     * @return boolean
     */
    protected boolean checkResourceType(ResourceType type) {
    	return SYSTEM_ID.equals(type.getSystemId());
    }
	
	private List<String> getItems(List<Map<String, Object>> response) {
		// Lists.transform returns a lazy view. userName is read again on every access, including
		// each contains call in the allocation loop.
		return Lists.transform(response, getUsers());
    }
    
    private static Function<Map<String, Object>, String> getUsers() {
        return new Function<Map<String, Object>, String>() {
            @Override
            public String apply(Map<String, Object> map) {
                String userName = (String) map.get("userName");
                return userName;
            }
        };
    }

}
