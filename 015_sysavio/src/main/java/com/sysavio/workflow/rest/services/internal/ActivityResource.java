/*
 * Returns up to ten recent activities. Each one pairs a resource user with its cached process
 * token, its resource and its percent complete. getResourceUsers collects users from every
 * resource and orders them newest first. getActivity then keeps only users whose group is visible,
 * whose process token is found in the process cache and whose token matches the optional provider
 * filter. The list is written through writeCollection, which calls getSerializer to get an
 * ActivitySerializer. Only the API version header is validated here; no permission check is made.
 */
package com.sysavio.workflow.rest.services.internal;

import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.driver.process.WorkflowProcessCache;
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ActivityResource extends RestServiceBase implements IActivityResource {
    
    /**
     * Injected by the runtime and passed to both writeCollection and ActivitySerializer.
     */
    @Context
    private UriInfo                                                       uri;
    
    private static final Logger                                           logger = new TitleWoContextLogger(
            Logger.getLogger(ActivityResource.class));

    @Override
    public Response get(HttpServletRequest servletRequest, Request request, int observedVersion, String providerId) {
        Response response = validateRequestHeader(observedVersion);
        if (response != null) {
            logger.error("Invalid API Version header: " + observedVersion);
            return response;
        }

        ListParameters parameters = new ListParameters(0, 10, RepresentationDetail.FULL);
        Writer writer = new StringWriter();
        try {
            final Map<ResourceUser, Resource> users = getResourceUsers();
            // A null providerId yields an empty set, which turns off the provider filter in
            // matchProvider.
            List<Activity> activities = getActivity(users, getProviderIds(providerId));
            writeCollection(activities, "activity", writer, parameters, uri);
            return ok(writer.toString());
        } catch (Exception e) {
            logger.error("Error occurred while processing the request.", e);
            return RestExceptionUtil.createInternalServerErrorResponse(e.getMessage());
        }
    }

    @Override
    protected IJSONSerializer getSerializer(Object object, JsonGenerator jsonGenerator) {
        return new ActivitySerializer((Activity) object, jsonGenerator, uri);
    }

    //limit to the top 10 entries
    private List<Activity> getActivity(Map<ResourceUser, Resource> resourceUserMap, Collection<String> providerIds) {
        // Counts only accepted users, so users without a cached token or with a non-matching
        // provider do not use up the ten places.
        int count = 0;
        final List<Activity> list = new ArrayList<Activity>();

        // a filtered list of ResourceUser based on the ResourceGroup a user has access routine against.
        Collection<ResourceUser> filteredUsers = Collections2.filter(
                resourceUserMap.keySet(), filterResourceGroupPredicate(getResourceGroups()));

        // The filtered view keeps the map's order, so the first 10 accepted users are the most
        // recent ones.
        for (ResourceUser ru : filteredUsers) {
            final CustomToken token = getToken(ru);
            // For example, if the first three visible users have no cached process, the scan
            // carries on and the fourth user can still be the first entry.
            if (token != null && matchProvider(token, providerIds)) {
                list.add(new Activity(token, resourceUserMap.get(ru), ru, getPercentCompletion(token)));
                if (++count == 10) {
                    break;
                }
            }
        }

        return list;
    }
    
    /**
     * Retrieve the % complete for a token.
     * 
     * @param token The token to use to look up the % completion
     * @return The % completion of the token.
     */
    private String getPercentCompletion(CustomToken token) {
        final IProgressTrackingStrategy progressTracker = ServiceRegistry.getDefault().lookup(
                IProgressTrackingStrategy.class);
        // A null from the progress tracker is reported as "0".
        String percent = progressTracker.calculatePercentComplete(token);
        return percent == null ? String.valueOf(0) : percent;
    }

    /**
     * Retrieve the {@link ResourceUser}s.
     *
     */
    private Map<ResourceUser, Resource> getResourceUsers() {
        // Users are ordered by usage start date, newest first. Users with equal start dates are
        // kept as separate entries, and users without a start date come last.
        Map<ResourceUser, Resource> unsorted = new LinkedHashMap<>();
        // A user who appears under two resources is stored once in the map, keeping its first
        // position and mapped to the later resource.
        for (Resource r : getAllResources()) {
            for (final ResourceUser ru : r.getUsers()) {
                unsorted.put(ru, r);
            }
        }
        List<ResourceUser> sortedUsers = new ArrayList<>(unsorted.keySet());
        // Collections.sort is stable, so users with equal start dates keep the order in which the
        // resources listed them.
        Collections.sort(sortedUsers, usageDateComparator());
        Map<ResourceUser, Resource> map = new LinkedHashMap<>();
        for (ResourceUser ru : sortedUsers) {
            map.put(ru, unsorted.get(ru));
        }
        return map;
    }
    
    private boolean matchProvider(CustomToken token, Collection<String> providerIds) {
        if (providerIds.isEmpty())
            return true;
        
        String providerId = token.getProviderId();
        // A token with a blank provider id never matches a non-empty filter.
        return StringUtils.isBlank(providerId) ? false : providerIds.contains(providerId);
    }
    
    private Collection<String> getProviderIds(String pstr) {
        if (pstr == null) {
            return Collections.emptySet();
        }
        
        // The parts are not trimmed. "a, b" yields "a" and " b", so a token with provider "b" does
        // not match.
        return Arrays.asList(pstr.split(","));
    }

    /**
     * Retrieve the current {@code ResourceGroup}s.
     *
     */
    private Collection<ResourceGroup> getResourceGroups() {
        final ResourceManagement res = ServiceRegistry.getDefault()
                .lookup(ResourceManagement.class);
        // Only groups visible through ResourceManagement count. Users of any other group are
        // filtered out in getActivity.
        return res.getVisibleResourceGroups();
    }

    /**
     * Retrieve the {@link Resource}s.
     *
     */
    private List<Resource> getAllResources() {
        final ResourceManagement res = ServiceRegistry.getDefault()
                .lookup(ResourceManagement.class);
        return res.getAllResources();
    }

    /**
     * Retrieve the token of the given resource user from its cached process.
     *
     * @param ru the resource user
     * @return the token, or null if the process is not cached
     */
    private CustomToken getToken(ResourceUser ru) {
        // The cache is looked up by its registry name and keyed by the parent id of the user's
        // consumer key.
        final ICacheService<WorkflowProcess> cache = (WorkflowProcessCache) ServiceRegistry.getDefault().lookup(
                "Process Cache");
        WorkflowProcess process = cache.get(ru.getResourceConsumerKey().getParentId());
        // Inside the cached process, the token is found by the resource user's id.
        if (process != null)
            return process.findToken(ru.getId());
        return null;
    }
    
    private Comparator<ResourceUser> usageDateComparator() {
        return new Comparator<ResourceUser>() {
            @Override
            public int compare(ResourceUser u1, ResourceUser u2) {
                // Users without a usage start date sort last.
                if (u1.getUsageStartDate() == null) {
                    // Two undated users compare equal. An undated u1 against a dated u2 returns 1,
                    // which puts u1 after u2.
                    return u2.getUsageStartDate() == null ? 0 : 1;
                }
                if (u2.getUsageStartDate() == null) {
                    return -1;
                }
                // The arguments are reversed, so later dates sort first and the order is
                // descending.
                return u2.getUsageStartDate().compareTo(u1.getUsageStartDate());
            }
        };
    }

    private Predicate<ResourceUser> filterResourceGroupPredicate(final Collection<ResourceGroup> groups) {
        Predicate<ResourceUser> predicate = new Predicate<ResourceUser>() {
            @Override
            public boolean apply(ResourceUser ru){
                // Each user is checked with a linear scan over the visible groups. A user is
                // accepted when its group id equals the id of any group in the list.
                long rgId = ru.getResourceGroupId();
                for (ResourceGroup rg : groups) {
                    if (rg.getId() == rgId)
                        return true;
                }
                return false;
            }            
        };
        return predicate;
    }

}
