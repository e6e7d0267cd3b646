/*
 * Restricts searches to the provider ids of the partners visible to the request's user. getFilters
 * first reads an id set cached in the HTTP session. When that set is absent, it fetches the
 * partner tree remotely, flattens it into ids with providerIds, and caches the result, so later
 * calls in the same session skip the fetch. The ids become a single list parameter on providerId.
 * If the set contains the id TTV.COM, no filter is returned at all.
 */
package com.sysavio.workflow.web.util;

import com.google.common.base.Function;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSet;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchParameterBase;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.util.ISearchFilterProvider;
import com.sysavio.workflow.web.neptune.NeptuneClient;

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
import org.codehaus.jackson.type.TypeReference;

public class DefaultSearchFilterProvider implements ISearchFilterProvider {

    private static final String CHILD_PARTNER = "childPartner";
    private static final String CHILD_PARTNERS = "childPartners";
    private static final String PARTNER = "partner";
    private static final String RESOURCE_LIST = "resourceList";
    private static final String SESSION_ATTRIBUTE = "_search-filter-providers_";
    private static final String PROVIDER_ID = "providerId";

    private final HttpServletRequest request;
    private static final Logger logger = Logger.getLogger(DefaultSearchFilterProvider.class);
    /**
     * Generated once per class load and cached in place of an empty id set. A user with no
     * partners therefore gets a filter on an id unlikely to match any stored provider, instead of
     * no filter.
     */
    private static final String NO_PROVIDER = UUID.randomUUID().toString();

    public DefaultSearchFilterProvider(HttpServletRequest request) {
        this.request = request;
    }

    @Override
    public Collection<SearchParameterBase> getFilters()
    {
        Collection<SearchParameterBase> nothing = Collections.emptySet();
        Set<String> providerIds = lookupSession();
        if (providerIds == null) {
            try {
                providerIds = getProviderIds();
                if (providerIds.isEmpty())
                {
                    providerIds = ImmutableSet.of(NO_PROVIDER);
                }
                // Only successful fetches are cached. After an IOException, a fresh random id is
                // used for this call alone, so the next call fetches again.
                updateSession(providerIds);
            }
            catch (IOException e) {
                logger.warn("Failed to get provider list from cms.", e);
                providerIds = ImmutableSet.of(UUID.randomUUID().toString());
            }
        }
        return providerIds.contains("TTV.COM") ? nothing : createFilter(providerIds);
    }

    private Set<String> getProviderIds() throws IOException {
        List<Map<String, Object>> list = getPartners(new TypeReference<Map<String, Object>>() {});

        Set<String> set = FluentIterable.from(list)
                .transformAndConcat(providerIds())
                .toSet();

        return set;
    }

    private List<Map<String, Object>> getPartners(TypeReference<?> ref) throws IOException {

        NeptuneClient<Map> request = new NeptuneClient<Map>(
                this.request.getUserPrincipal(),
                NeptuneClient.Route.PARTNERS
        );

        // The partners sit under resourceList.partner. A missing or non-map resourceList, or a
        // missing partner, yields an empty list, and a lone partner object is wrapped as a
        // one-element list.
        Map<?, ?> map = request.invoke(Map.class, null);
        if (map.get(RESOURCE_LIST) instanceof Map) {
            Map<String, Object> resourceMap = (Map) map.get(RESOURCE_LIST);
            Object obj = resourceMap.get(PARTNER);
            if (obj == null) {
                return Collections.emptyList();
            }
            if (obj instanceof List) {
                return (List) obj;
            }
            return Collections.singletonList((Map) obj);
        }

        return Collections.emptyList();
    }

    /**
     * Returns a {@code Function} that will retrieve the partner's id and all children provider's ids as a set
     * @return Set of provider ids
     */
    private Function<Map<String, Object>, Set<String>> providerIds() {
        return new Function<Map<String, Object>, Set<String>>() {

            @Override
            public Set<String> apply(Map<String, Object> map)
            {
                Set<String> set = new HashSet<>();
                // Each partner map must carry providerId. If it is missing, toString throws
                // NullPointerException, which getFilters does not catch.
                set.add(map.get(PROVIDER_ID).toString());
                // Recurses through the childPartners.childPartner entries. For example, partner A
                // with children B and C, where C has child D, yields {A, B, C, D}.
                List<Map<String, Object>> children = getList(map, CHILD_PARTNERS);
                for (Map<String, Object> child : children) {
                    List<Map<String, Object>> list = getList(child, CHILD_PARTNER);
                    set.addAll(FluentIterable.from(list).transformAndConcat(providerIds()).toSet());
                }
                return set;
            }
        };
    }

    /**
     * Normalizes a field that may be absent, a list or a single object into a list. A single
     * object is cast to a map.
     */
    private List<Map<String, Object>> getList(Map<String, Object> map, String key)
    {
        Object obj = map.get(key);
        if (obj == null) {
            return Collections.emptyList();
        }
        else if (obj instanceof List) {
            return (List) obj;
        }
        else {
            return Collections.singletonList((Map) obj);
        }
    }

    private Collection<SearchParameterBase> createFilter(Set<String> providerIds)
    {
        ListParameter parameter = new ListParameter(PROVIDER_ID, SearchType.STRING, true);
        parameter.addValues(providerIds.toArray());
        return Collections.singleton((SearchParameterBase) parameter);
    }

    /**
     * Returns null when this session has no cached ids yet, which tells getFilters to fetch them.
     * getFilters never caches an empty set, because it first replaces an empty result with
     * NO_PROVIDER.
     */
    private Set<String> lookupSession() {
        return (Set<String>) request.getSession().getAttribute(SESSION_ATTRIBUTE);
    }

    private void updateSession(Set<String> providerIds) {
        request.getSession().setAttribute(SESSION_ATTRIBUTE, providerIds);
        logger.debug("Saved " + providerIds.size() + " providers");
    }

}
