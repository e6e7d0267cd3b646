/*
 * Turns the partner hierarchy visible to the logged-in user into one provider-id search filter.
 * getFilters first checks the HTTP session. On a miss it calls the partners route through
 * NeptuneClient with the user's principal, flattens every partner and its nested child partners
 * into a set of provider ids, and caches that set in the session. The set becomes a single list
 * parameter on providerId, so later searches in the same session reuse the cached ids without
 * another remote call.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.web.neptune.NeptuneClient;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.mediakind.neptune.common.http.CommonHttpClient;
import com.mediakind.neptune.common.http.SSLMode;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.util.ISearchFilterProvider;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/*
 * Restricts searches to the provider ids of the partners (and their child partners) visible to the
 * current user. The ids are cached in the user's session.
 */
public class DefaultSearchFilterProvider implements ISearchFilterProvider {
	
	/**
	 * Keys read from the partners response: resourceList.partner holds one partner map or a list
	 * of them, and each partner may nest childPartners.childPartner in the same one-or-many shape.
	 */
	private final static String RESOURCE_LIST = "resourceList";
	private final static String PARTNER = "partner";
	private final static String CHILD_PARTNERS = "childPartners";
	private final static String CHILD_PARTNER = "childPartner";
	private final static String PROVIDER_ID = "providerId";
	private final static String SESSION_ATTRIBUTE = "_search-filter-providers_";
	/**
	 * Random per class load, so it matches no real provider id; it is stored when the user has no
	 * partners, so the empty result is still cached and the filter matches nothing.
	 */
	private final static String NO_PROVIDER = UUID.randomUUID().toString();
	private final HttpServletRequest request;
    private final static Logger logger = new TitleWoContextLogger(Logger.getLogger(DefaultSearchFilterProvider.class));
    private CommonHttpClient httpClient;
    
     
    public DefaultSearchFilterProvider(HttpServletRequest request) {
    	this.request = request;
    }
    
    /*
     * If fail to get provider list, one dummy value will be added to all filters
     * so no records will be returned when user search.
     */
    public Collection<SearchParameterBase> getFilters()
    {
    	Collection<SearchParameterBase> nothing = Collections.emptySet();
    	// Null means nothing is cached yet for this session; any cached set, even the NO_PROVIDER
    	// placeholder, skips the remote call.
    	Set<String> providerIds = lookupSession();
		if(providerIds == null) {
    		try {
    			providerIds = getProviderIds();
    			if (providerIds.isEmpty())
    				providerIds = ImmutableSet.of(NO_PROVIDER);
    			updateSession(providerIds);
    		} catch(IOException e) {
    			logger.warn("Failed to get provider list from cms.", e);
    			// A fresh random id yields a filter that matches nothing; it is not written to the
    			// session, so the next call tries the lookup again.
    			providerIds = ImmutableSet.of(UUID.randomUUID().toString());
    		}
		} 
		// A set containing the id TTV.COM returns no filter at all, leaving the search
		// unrestricted; otherwise searches are limited to the collected ids.
		return providerIds.contains("TTV.COM") ? nothing : createFilter(providerIds);
    }
    
    @SuppressWarnings("unchecked")
	private Set<String> getProviderIds() throws IOException {
    	List<Map<String, Object>> list = getPartners(new TypeReference<Map<String, Object>>(){});
		// Each top-level partner expands to its own id plus all its descendants' ids, and toSet
		// merges ids that appear under more than one partner.
		Set<String> set = FluentIterable.from(list)
				.transformAndConcat(providerIds())
				.toSet();
		return set;
	}
    
    @SuppressWarnings("unchecked")
	private List<Map<String, Object>> getPartners(TypeReference<?> ref) throws IOException
	{
		NeptuneClient<Map> request = new NeptuneClient<Map>(this.request.getUserPrincipal(),
				NeptuneClient.Route.PARTNERS);
		
		Map<?,?> map = request.invoke(Map.class, null);
		
		// if comes back as an empty map, assume no partners
		if (map.get(RESOURCE_LIST) instanceof Map) {
			Map<String,Object> resourceMap = (Map<String, Object>) map.get(RESOURCE_LIST);
			// partner is a single map when there is one partner and a list otherwise, so both
			// shapes are normalized to a list here.
			Object obj = resourceMap.get(PARTNER);
			
			if (obj == null)
				return Collections.emptyList();
			else if (obj instanceof List)
				return (List<Map<String, Object>>) obj;
			else
				return Collections.singletonList((Map<String, Object>)obj);                    
		}
		else
			return Collections.emptyList();
	}
    
    private Function<Map<String, Object>, Set<String>> providerIds() {
    	return new Function<Map<String, Object>, Set<String>>() {
			@Override
			public Set<String> apply(Map<String, Object> map) {
				// Recursive: partner A whose childPartners.childPartner is [B, C], where B's
				// childPartners.childPartner is D, yields the provider ids of {A, B, C, D}.
				Set<String> set = new HashSet<String>();
		    	set.add(map.get(PROVIDER_ID).toString());
		    	
		    	// childPartners may itself be one map or a list; each entry's childPartner holds
		    	// the actual child partner maps, which are expanded the same way.
		    	List<Map<String, Object>> children = getList(map, CHILD_PARTNERS);
				for(Map<String, Object> child : children) {
					List<Map<String, Object>> list = getList(child, CHILD_PARTNER);
					set.addAll(FluentIterable.from(list)
							.transformAndConcat(providerIds())
							.toSet());
				}
	    		return set;
			}
		};
    }
    
    /**
     * Normalizes a value that may be absent, a single map or a list into a list so callers can
     * iterate uniformly; an absent key gives an empty list.
     */
    private List<Map<String, Object>> getList(Map<String, Object> map, String key) {
    	Object obj = map.get(key);
    	if(obj == null)
    		return Collections.emptyList();
    	else if (obj instanceof List)
			return (List<Map<String, Object>>)obj;
		else
			return Collections.singletonList((Map<String, Object>)obj);
    }
    
    private Collection<SearchParameterBase> createFilter(Set<String> ids) {
    	ListParameter parameter = new ListParameter(PROVIDER_ID, SearchType.STRING, true);
    	parameter.addValues(ids.toArray());
    	return Collections.singleton((SearchParameterBase)parameter);
    }
    
    @SuppressWarnings("unchecked")
	private Set<String> lookupSession() {
    	// The attribute is shared by every request in the session, so the cached ids persist until
    	// the session ends.
    	return (Set<String>) request.getSession().getAttribute(SESSION_ATTRIBUTE);
    }
    
    private void updateSession(Set<String> set) {
    	request.getSession().setAttribute(SESSION_ATTRIBUTE, set);
    	logger.debug("Saved " + set.size() + " providers");
    }

	private CommonHttpClient getHttpClient()
	{
		if (httpClient == null)
		{
			httpClient = new CommonHttpClient.CommonHttpClientBuilder()
					.connectionTimeOut(30 * 1000)
					.socketTimeOut(30 * 1000)
					.sslMode(SSLMode.ACCEPT_ALL).build();
		}
		return httpClient;
	}	
}
