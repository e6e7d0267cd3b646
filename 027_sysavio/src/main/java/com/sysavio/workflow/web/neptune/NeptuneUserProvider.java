package com.sysavio.workflow.web.neptune;

import com.google.common.base.Function;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.sysavio.workflow.auth.IUserProvider;
import com.sysavio.workflow.auth.User;
import com.sysavio.workflow.web.neptune.exception.NeptuneException;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A IUserProvider implementation that will loads users from Neptune. Only a basic user profile (userName and
 * email) will be provided.
 * 
 */
public class NeptuneUserProvider implements IUserProvider {

    public static final String KEY_USERS_AND_ROLES = "usersAndRoles";

    public static final String KEY_ROLE_SETS = "roleSets";

    private static final Logger logger = Logger.getLogger(NeptuneUserProvider.class);

    private final HttpServletRequest httpRequest;

    /**
     * Create a new object with no logged in user.
     */
    public NeptuneUserProvider() {
        this.httpRequest = null;
    }

    /**
     * Create a new object with a logged in user. All Neptune requests will be run as that user.
     * 
     * @param request the request carrying the logged in user
     */
    public NeptuneUserProvider(HttpServletRequest request) {
        this.httpRequest = request;
    }

    @Override
    public SortedSet<User> getUsersWithUserTaskPermissions() {
        NeptuneClient<Map> request = getNeptuneClient();
        try {
            Map map = request.invoke(Map.class, (String) null);
            List<Map<String, Object>> users = (List) map.get(KEY_USERS_AND_ROLES);
            // Entries that map to null are dropped before sorting: those without the task role and
            // those that fail conversion. The TreeSet orders by User's natural ordering, so
            // entries equal under it keep only one.
            SortedSet<User> sortedSet = Sets.newTreeSet(Collections2.filter(Lists.transform(users, function()), Predicates.notNull()));
            return sortedSet;
        } catch (IOException e) {
            logger.warn("Failed to get list of users", e);
            throw new NeptuneException("fail to get user list", e);
        } catch (Exception e) {
            logger.warn("Failed to get list of users", e);
        }
        return Sets.newTreeSet();

    }

    /**
     * Gets an instance of NeptuneClient
     * @return {@link NeptuneClient}
     */
    protected NeptuneClient<Map> getNeptuneClient() {
        // Without a request the client is built with no user principal. Otherwise every call runs
        // as the logged in user.
        NeptuneClient<Map> request = (httpRequest == null) ? new NeptuneClient<Map>(NeptuneClient.Route.USER_DETAILS) : new NeptuneClient<Map>(httpRequest.getUserPrincipal(),
                NeptuneClient.Route.USER_DETAILS);
        return request;
    }

    /**
     * Maps one user entry to a User. Returns null to drop entries without the
     * UserTasks_PerformTask role set. An entry with no roleSets list is dropped as well.
     */
    private Function<Map<String, Object>, User> function() {
        return new Function<Map<String, Object>, User>() {
            @Override
            public User apply(Map<String, Object> t) {
                List<String> roleSets = (List<String>) t.get(KEY_ROLE_SETS);
                if (roleSets == null || !roleSets.contains("UserTasks_PerformTask")) {
                    return null;
                }
                try {
                    User user = new User();
                    // A missing userName or email throws here; the entry is logged and skipped.
                    user.setUserName(t.get("userName").toString());
                    user.setEmail(t.get("email").toString());
                    return user;
                } catch (Exception e) {
                    logger.warn("invalid user: " + t + ", error: " + e.getLocalizedMessage());
                    return null;
                }
            }

        };
    }

}
