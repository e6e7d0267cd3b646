/*
 * Answers a request for recent activity as JSON. After the API version header check, it gathers
 * every user of every resource and orders them by newest usage start first. It keeps users whose
 * resource group is visible, looks up each one's token in the process cache, keeps tokens matching
 * the optional provider filter, and stops at ten. Each kept token becomes an Activity with its
 * progress percentage, and the list is written under "activity" through ActivitySerializer. Any
 * exception becomes an internal server error response carrying its message.
 */
package com.sysavio.workflow.rest.services.internal;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.service.IProgressTrackingStrategy;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.entities.ResourceGroup;
import com.sysavio.workflow.resourcemanager.entities.ResourceUser;
import com.sysavio.workflow.rest.services.IActivityResource;
import com.sysavio.workflow.rest.services.RestServiceBase;
import com.sysavio.workflow.rest.util.ActivitySerializer;
import com.sysavio.workflow.rest.util.IJSONSerializer;
import com.sysavio.workflow.rest.util.ListParameters;
import com.sysavio.workflow.rest.util.RepresentationDetail;
import com.sysavio.workflow.rest.util.RestExceptionUtil;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.log4j.Logger;
import org.codehaus.jackson.JsonGenerator;

public class ActivityResource extends RestServiceBase implements IActivityResource {
	
	/**
	 * Injected by the JAX-RS runtime; handed to writeCollection and to each ActivitySerializer.
	 */
	@Context private UriInfo uri;
	private static final Logger logger = Logger.getLogger(ActivityResource.class);

	@Override
	public Response get(HttpServletRequest servletRequest, Request request, int apiVersion,
			String providerId) {
		Response headerResponse = validateRequestHeader(apiVersion);
        if (headerResponse != null) {
        	logger.error("Invalid API Version header: " + apiVersion);
            return headerResponse;
        }
        // Paging is fixed at start 0, count 10 with full detail, matching the ten-item limit in
        // getActivity.
        ListParameters listParam = new ListParameters(0, 10, RepresentationDetail.FULL);
        Writer writer = new StringWriter();
        
        try {
			List<Activity> activity = this.getActivity(this.getResourceUsers(), 
					getProviderIds(providerId));
			writeCollection(activity, "activity", writer, listParam, uri);	
			return ok(writer.toString());
		} catch (Exception e) {
			logger.error("Error occurred while processing the request.", e);
			return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
		}
	}

	@Override
	protected IJSONSerializer getSerializer(Object object, JsonGenerator jGen) {		
		// Casts without checking, so only Activity objects may be written through this resource.
		return new ActivitySerializer((Activity) object, jGen, this.uri);
	}
	
	/**
	 * Collections2.filter returns a lazy view, so the group predicate runs during the loop, in the
	 * sorted key order kept by the LinkedHashMap. For example, if twelve visible users have
	 * matching tokens, the ten newest are returned; users skipped for a missing token or another
	 * provider do not count toward the ten.
	 */
	private List<Activity> getActivity(Map<ResourceUser, Resource> resourceUsers, 
			Collection<String> providerIds) {
		
		int cnt = 0;
		int maxActivities = 10;
		List<Activity> activity = new ArrayList<Activity>();
		Collection<ResourceUser> users = Collections2.filter(resourceUsers.keySet()
				, filterResourceGroupPredicate(this.getResourceGroups()));
		
		for (ResourceUser user : users) {
			CustomToken token = getToken(user);
			if (token != null && this.matchProvider(token, providerIds)) {
				activity.add(new Activity(token, resourceUsers.get(user), user, this.getPercentCompletion(token)));
			}
			else continue;
			// Only reached after an add, so cnt counts returned activities.
			cnt++;
			if (cnt == maxActivities) break;
		}
		return activity;
	}
	
	private String getPercentCompletion(CustomToken token) {
		
		// Looked up on every call; a null percentage is reported as "0".
		IProgressTrackingStrategy progressTracker = (IProgressTrackingStrategy) 
				ServiceRegistry.getDefault().lookup(IProgressTrackingStrategy.class);
		String percent = progressTracker.calculatePercentComplete(token);
		
		if (percent == null) return String.valueOf(0);
		return percent;
	}
	
	private Map<ResourceUser, Resource> getResourceUsers() {
		
		// Users are ordered by usage start date, newest first. Users with equal start dates are
		// kept as separate entries, and users without a start date come last.
		Map<ResourceUser, Resource> users = new LinkedHashMap<ResourceUser, Resource>();
		// A user equal to one already seen under an earlier resource keeps its first position but
		// is remapped to the later resource.
		List<Resource> resources = this.getAllResources();
		
		for (Resource res : resources) {
			for (ResourceUser user : res.getUsers()) {
				users.put(user, res);
			}
		}
		List<ResourceUser> sorted = new ArrayList<ResourceUser>(users.keySet());
		// Collections.sort is stable, so users with the same start date stay in resource order.
		Collections.sort(sorted, usageDateComparator());
		// Rebuilt so that iteration follows the sorted order.
		Map<ResourceUser, Resource> sortedUsers = new LinkedHashMap<ResourceUser, Resource>();
		for (ResourceUser user : sorted) {
			sortedUsers.put(user, users.get(user));
		}
		return sortedUsers;
	}
	
	private boolean matchProvider(CustomToken token, Collection<String> providerIds) {
		
		// No filter means every token matches; with a filter, a process lacking a providerId
		// variable is excluded, and matching is exact and case-sensitive.
		if (providerIds.isEmpty()) return true;
		String providerId = (String) token.getProcessInstance()
				.getContextInstance().getVariable("providerId");
		if (providerId == null) return false;
		
		return providerIds.contains(providerId);
	}
	
	private Collection<String> getProviderIds(String providerList) {
		
		// Split without trimming, so "a, b" yields "a" and " b"; an empty string yields one empty
		// id and so counts as a non-empty filter.
		if (providerList == null) return Collections.emptySet();
		return Arrays.asList(providerList.split(","));
	}
	
	private Collection<ResourceGroup> getResourceGroups() {
		
		ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault()
				.lookup(ResourceManagement.class);
		return rm.getVisibleResourceGroups();
	}
	
	private List<Resource> getAllResources() {
		
		ResourceManagement rm = (ResourceManagement) ServiceRegistry.getDefault()
				.lookup(ResourceManagement.class);
		return rm.getAllResources();
	}
	
	private CustomToken getToken(ResourceUser user) {
		
		// The cache is found by the name "Process Cache" and keyed by the parent id of the user's
		// consumer key; if that process is not cached, null is returned.
		ICacheService<WorkflowProcess> processCache = (ICacheService<WorkflowProcess>) 
				ServiceRegistry.getDefault().lookup("Process Cache");
		WorkflowProcess  process = processCache.get(user.getResourceConsumerKey().getParentId());
		if (process != null) {
			return process.findToken(user.getId());
		}
		return null;
	}
	
	private Comparator<ResourceUser> usageDateComparator() {
		
		return new Comparator<ResourceUser>() {
			// A negative result puts o1 first; with both dated, arguments are swapped, so if o1
			// started after o2 the result is negative and o1 comes first.
			@Override
			public int compare(ResourceUser o1, ResourceUser o2) {
				
				ResourceUser a1 = (ResourceUser) o1;
				ResourceUser a2 = (ResourceUser) o2;
				
				// Users without a usage start date sort last.
				if (a1.getUsageStartDate() == null) {
					return a2.getUsageStartDate() == null ? 0 : 1;
				}
				if (a2.getUsageStartDate() == null) {
					return -1;
				}
				//reverse order
				return a2.getUsageStartDate().compareTo(a1.getUsageStartDate());
			}
		};
	}
	
	private Predicate<ResourceUser> filterResourceGroupPredicate(
			final Collection<ResourceGroup> groups) {
		// Scans every visible group for each user; with no visible groups no user passes and the
		// list is empty.
		return new Predicate<ResourceUser>() {
			public boolean apply(ResourceUser user) {
				long userGroup = user.getResourceGroupId();
				for (ResourceGroup grp : groups) {
					if (grp.getId() == userGroup) return true;
				}
				return false;
			}
		};
	}
}
