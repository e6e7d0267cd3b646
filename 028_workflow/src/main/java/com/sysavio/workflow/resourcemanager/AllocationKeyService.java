/*
 * Builds allocation keys from a resource's connection string according to its type's connection
 * type, and tests whether a given key refers to a resource. A URL connection gives a host or
 * host:port key, while every other type uses the whole string. For the same resource, a key made
 * by generateAllocationKey is accepted by isMatch.
 */
package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;

import java.net.URI;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Default implementation for generating and matching allocation keys.
 */
public class AllocationKeyService implements IAllocationKeyService
{
	private static final Logger LOGGER = Logger.getLogger(AllocationKeyService.class);
	
	@Override
	public String generateAllocationKey(Resource resource) 
	{
		String allocationKey = null;
		
		String connectionString = resource.getConnectionString();
		ResourceConnectionType connectionType = resource.getResourceType().getConnectionType();
		switch (connectionType)
		{
			case URL:
			{
				try
				{
					URL url = new URI(connectionString).toURL();
					allocationKey = url.getHost();
					int port = url.getPort();
					if (port != -1)
					{
						allocationKey += ":" + port;
					}
				}
				catch (Exception e)
				{
					// A malformed URL fails loudly here, whereas isMatch only logs it and returns
					// false.
					throw new RuntimeException("The connection string for resource[" + resource.getId() + "] is not a valid URL: " + connectionString, e);
				}
			}
			break;
			
			case IP_PORT:
			case EMAIL:
			default:
			{
				allocationKey = connectionString;
			}
			break;
		}
		
		return allocationKey;
	}

	@Override
	public boolean isMatch(Resource resource, String key) 
	{
		boolean result = false;
		
		// A null key or resource never matches.
		if (key == null || resource == null) 
		{
			return result;
		}
		
		String connectionString = resource.getConnectionString();
		ResourceConnectionType connectionType = resource.getResourceType().getConnectionType();
		switch (connectionType)
		{
			case URL:
			{	
				try
				{
					URL url = new URI(connectionString).toURL();
					String host = url.getHost();
					int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
					String hostWithPort = host + ":" + port;
					
					// for the default port, consider the host without the port to be valid
					if (port == url.getDefaultPort())
					{
						result = key.equalsIgnoreCase(host) || key.equalsIgnoreCase(hostWithPort);
					}
					else
					{
						result = key.equalsIgnoreCase(hostWithPort);
					}
				}
				catch (Exception e)
				{
					// The result stays false when the URL cannot be parsed.
					LOGGER.warn("Failed to get the host and port from url: " + connectionString, e);
				}				
			}
			break;
			
			case IP_PORT:
			case EMAIL:
			{
				// IP/port and email strings are compared ignoring case.
				result = key.equalsIgnoreCase(connectionString);		
			}
			break;
			
			default:
			{
				// Any other connection type needs an exact, case-sensitive match.
				result = key.equals(connectionString);
			}
		}
		
		return result;
	}
}
