package com.sysavio.workflow.resourcemanager.mgmt.allocation;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * -keep list of allocation history
 */
public class RoundRobinResourceAllocationStrategy implements
		ResourceAllocationStrategy {

	private static final long serialVersionUID = -4134950486902487514L;
	
	/**
	 * Maps group id to resource ids, least recently allocated first. The map is per strategy
	 * instance.
	 */
	private Map<Long,List<Long>> allocationHistory = new HashMap<Long, List<Long>>();

	/*
	 * -find first available resource that is not in history list
	 * -else find first available resource that is in history list, and remove that from the list
	 * -always add resource id to end of allocation history 
	 */
	public Resource allocateResource(ResourceGroup resourceGroup) {
		
		Resource allocatedResource = null;
		
		List<Long> groupAllocationHistory = allocationHistory.get(resourceGroup.getId());
		
		if(null == groupAllocationHistory){
			groupAllocationHistory = new ArrayList<Long>();
			allocationHistory.put(resourceGroup.getId(), groupAllocationHistory);
		}
		
		//try find not used resource first
		for(Resource r : resourceGroup.getResources()){
			
			Long resourceId = r.getId();
			
			// A resource never allocated from this group wins, in the group's iteration order.
			if(AllocationUtility.isResourceAvailable(r) && !groupAllocationHistory.contains(resourceId)){
				
				allocatedResource = r;
				break;
			}
		}
		
		//if here, all available resources are in allocation history. Try get first available resource
		if(null == allocatedResource){
		
			// Walks from the least recently allocated, so the oldest available one is picked.
			for(Long resourceId : groupAllocationHistory){
				
				// Ids of resources no longer in the group stay in the history and are skipped
				// here.
				Resource resource = findResource(resourceGroup,resourceId);
				
				if(null != resource && AllocationUtility.isResourceAvailable(resource)){
					allocatedResource = resource;
					break;
				}
			}
		}
		
		//add used resource to allocation history
		if(null != allocatedResource){
			
			Long resourceId = allocatedResource.getId();
			
			// resourceId is a Long, so this is remove(Object), not remove(int index). Moving the
			// id to the end keeps each id once. Example: [1,2,3] with 1 allocated becomes [2,3,1].
			groupAllocationHistory.remove(resourceId);
			groupAllocationHistory.add(resourceId);
		}
		
		return allocatedResource;
	}
	
	private Resource findResource(ResourceGroup resourceGroup,long resourceId){
		
		Resource match = null;
		for(Resource r : resourceGroup.getResources()){
			
			// The parameter is a primitive long, so this compares values, not Long references.
			if(r.getId() == resourceId){
				match = r;
				break;
			}
		}
		return match;
	}
	
	
}
