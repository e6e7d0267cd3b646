package com.sysavio.workflow.resourcemanager.entities;

import java.io.Serializable;

/**
 * 
 * Represents a state of a resource, i.e. online, offline, etc.
 * 
 *
 */
public enum ResourceState  implements Serializable
{
	/**
	 * getById resolves stored ids through these numbers, so changing one remaps existing ids to a
	 * different constant.
	 */
	INITIALIZING(1), 
	ONLINE(2), 
	OFFLINE(3), 
	INITIALIZATION_ERROR(4),
	HEARTBEAT_ERROR(5),
	ERROR(6),
	INACTIVE(7),
	INVALID(8);

	/**
	 * id of the resource state
	 */
	private final int stateId;
	
	/**
	 * Constructor for ResourceState which takes 
	 * the resource state id.
	 * @param id resource state id
	 */
	private ResourceState(int id)
	{
		this.stateId = id;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
    public String toString()
    {
		// Returns the display name rather than the constant name, so valueOf(toString()) fails.
		// ONLINE prints "Online"; use name() for round trips.
		return this.getStateName();
	}
	
	
	/**
	 * Return the numerical value of the resource
	 * state.
	 * @return resource state id
	 */
	public int getId()
	{
		return this.stateId;
	}
	
	

	/**
	 * Returns the description of the resource state.
	 * 
	 * @return string name of the resource state.
	 */
	public String getStateName()
	{
		String displayName = null;

		switch(this)
		{
			case INITIALIZING:
			{
				displayName = "Initializing";
				break;
			}
			case ONLINE:
			{
				displayName = "Online";
				break;
			}
			case OFFLINE:
			{
				displayName = "Offline";
				break;
			}
			case INITIALIZATION_ERROR:
			{
				displayName = "Initialization Error";
				break;
			}
			case HEARTBEAT_ERROR:
			{
				displayName = "HeartBeat Error";
				break;
			}
			case ERROR:
			{
				displayName = "Error";
				break;
			}
			case INACTIVE:
			{
				displayName = "Inactive";
				break;
			}
			case INVALID:
			{
				displayName = "Invalid";
				break;
			}
			default:
			{
				// No constant reaches this branch; if one did, the result would be null.
				break;
			}
			
		}
		return displayName;
	}
	
	/**
	 * Returns the Resource State as defined by the provided
	 * state id.
	 * 
	 * @param stateId resource state id
	 * @return ResourceState matching the value of stateId
	 */
	public static ResourceState getById(Integer stateId)
	{
		// Returns null for a null id or an id that matches no constant.
		if(stateId != null)
		{
			for(ResourceState state : ResourceState.values())
			{
				if(state.getId() == stateId.intValue())
				{
					return state;
				}
			}
			return null;
		}

		return null;
	}
	
	/**
	 * Returns true if the state represents an error.
	 * 
	 * @return true if the state represents an error.
	 */
	public boolean isError()
	{
		boolean result = false;

		switch(this)
		{
			// Only these three count as errors. INACTIVE and INVALID do not.
			case INITIALIZATION_ERROR:
			case HEARTBEAT_ERROR:
			case ERROR:
			{
				result = true;
				break;
			}
			default:
			{
				result = false;
				break;
			}
			
		}
		
		return result;
	}

}
