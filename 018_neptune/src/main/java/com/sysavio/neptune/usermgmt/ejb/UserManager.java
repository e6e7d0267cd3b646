/*
 * Stateless session bean exposed as both IUserManager and IExternalUserManager; it reads and
 * changes User rows of the NeptuneRealm persistence unit through one EntityManager. Lookups use
 * named queries or find. Creates and updates pass through validate, which checks the user name and
 * swaps roles for their stored instances, and updates then go through update, which copies fields
 * onto the managed user. Searches build JPQL with an optional LIKE filter and a whitelisted sort.
 * synchronizeUser opens a directory context from IUserLdapContext, checks the user's entry, and
 * replaces the user's roles with those from IExternalRoleManager that carry a database id.
 */
package com.sysavio.neptune.usermgmt.ejb;

import com.sysavio.neptune.authorization.service.internal.IEJB3RoleGenerator;
import com.sysavio.neptune.realm.ldap.service.IUserLdapContext;
import com.sysavio.neptune.realm.persist.Permission;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.rolemgmt.service.internal.IExternalRoleManager;
import com.sysavio.neptune.usermgmt.service.IUserManager;
import com.sysavio.neptune.usermgmt.service.UserSynchronizationException;
import com.sysavio.neptune.usermgmt.service.internal.IExternalUserManager;
import com.sysavio.neptune.validation.ValidationException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingException;
import javax.naming.ldap.LdapContext;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * The user manager of the realm (cms/UserManager/local): users and their roles in the
 * NeptuneRealm database. Users of the external directory carry their DN as external key.
 */
@Stateless
@Local({IUserManager.class, IExternalUserManager.class})
public class UserManager implements IExternalUserManager {

    // Used only to report a failure closing a directory context.
    private static final Logger logger = Logger.getLogger(UserManager.class);

    /** The system property naming the administrator user. */
    private static final String ADMINISTRATOR_PROPERTY = "com.sysavio.cms.admin.user";

    // Used when the administrator system property is not set.
    private static final String DEFAULT_ADMINISTRATOR = "admin";

    /** Properties a user search may be sorted by. */
    private static final Pattern SORT_PROPERTY = Pattern.compile("userName|firstName|lastName|email|active");

    // Injected by the container; every query and change of this bean goes through it.
    @PersistenceContext(unitName = "NeptuneRealm")
    protected EntityManager entityManager;

    // Builds role name strings from a module name and a permission name for getUsersAndRoleSets.
    @EJB
    protected IEJB3RoleGenerator roleGenerator;

    // Opens directory contexts and reports whether the external user model is enabled.
    @EJB
    protected IUserLdapContext userLdapContext;

    // Lists a user's roles from the directory during synchronizeUser.
    @EJB
    protected IExternalRoleManager externalRoleManager;

    @SuppressWarnings("unchecked")
    public List<User> getUsers() {
        return entityManager.createNamedQuery("User.FindAll").getResultList();
    }

    // An id takes precedence. A key with both an id and an external key is looked up by id alone,
    // and a key with neither gives null.
    public User getUser(UserKey key) {
        if (key == null) {
            return null;
        }
        if (key.getId() != null) {
            return entityManager.find(User.class, key.getId());
        }
        return (key.getExternalKey() != null) ? getUserByExternalKey(key.getExternalKey()) : null;
    }

    // Returns the first match or null, so duplicate user names are not reported.
    public User getUser(String userName) {
        return single(entityManager.createNamedQuery("User.FindByUserName").setParameter("userName", userName));
    }

    @SuppressWarnings("unchecked")
    public List<User> getUserByEmail(String email) {
        return entityManager.createNamedQuery("User.FindByEmail").setParameter("email", email).getResultList();
    }

    public User getUserByExternalKey(String externalId) {
        return single(entityManager.createNamedQuery("User.FindByExternalKey").setParameter("externalKey", externalId));
    }

    /**
     * @param moduleName The module name, such as "UserTasks".
     * @param permissionName The permission name within the module, such as "PerformTask".
     */
    @SuppressWarnings("unchecked")
    public List<User> getUsersWithPermission(String moduleName, String permissionName) {
        Query query = entityManager.createNamedQuery("User.FindByPermission");
        query.setParameter("moduleName", moduleName);
        query.setParameter("permissionName", permissionName);
        return query.getResultList();
    }

    // Validates first, which also replaces the roles with stored ones. It then rejects a user name
    // that already exists before persisting the given instance.
    public User createUser(User user) throws ValidationException {
        validate(user, true);
        if (getUser(user.getUserName()) != null) {
            throw new ValidationException("The user name " + user.getUserName() + " is already in use.");
        }
        entityManager.persist(user);
        return user;
    }

    // Roles are checked only when validateRoles is true; passing true behaves like updateUser.
    public User updateUserWithoutRoleValidation(User user, boolean validateRoles) throws ValidationException {
        return update(user, validateRoles, false);
    }

    public User updateUser(User user) throws ValidationException {
        return update(user, true, false);
    }

    // The only update path that copies the password onto the stored user.
    public User updateUserWithPassword(User user) throws ValidationException {
        return update(user, true, true);
    }

    // Returns true only when a user was found and removed.
    public boolean deleteUser(UserKey key) {
        User user = getUser(key);
        if (user != null) {
            entityManager.remove(user);
        }
        return (user != null);
    }

    public boolean deleteUsers(UserKey... keys) {
        // Every key is tried; the result is true only if all were deleted.
        boolean result = true;
        for (UserKey key : keys) {
            // The non-short-circuit &= makes every key be tried. For example, with three keys
            // whose second is unknown, the first and third are still deleted and false is
            // returned.
            result &= deleteUser(key);
        }
        return result;
    }

    // Returns null for an unknown key. Otherwise the flag is set on the managed user, which the
    // persistence context writes at commit.
    public User setActiveStatus(UserKey userkey, boolean isActive) {
        User user = getUser(userkey);
        if (user != null) {
            user.setActive(isActive);
        }
        return user;
    }

    @Deprecated
    public boolean isReadOnly() {
        // Read-only here means that the external user model is enabled.
        return getUserConfigurationMode() == UserConfigurationMode.EXTERNAL;
    }

    @Deprecated
    public boolean isReadOnly(User user) {
        // A user counts as read-only when it carries an external key.
        return user != null && user.getExternalKey() != null;
    }

    public SearchResult<User> getUsers(SearchMetadata metadata) {
        return getUsers(null, metadata);
    }

    /**
     * @param userName A user name pattern (SQL LIKE, '%' and '_'); null or empty for all users.
     */
    @SuppressWarnings("unchecked")
    public SearchResult<User> getUsers(String userName, SearchMetadata metadata) {
        // An empty name counts as no filter, so '' returns all users, just like null.
        boolean filtered = (userName != null && userName.length() > 0);
        String where = filtered ? " WHERE u.userName LIKE :userName" : "";
        String order = "";
        if (metadata != null && metadata.getSortBy() != null) {
            // The sort name goes into the query text, so only a whole-string match of a listed
            // name passes. For example, 'lastName' passes while 'lastName DESC' is rejected.
            if (!SORT_PROPERTY.matcher(metadata.getSortBy()).matches()) {
                throw new IllegalArgumentException("Users cannot be sorted by " + metadata.getSortBy());
            }
            // For example, sortBy lastName with ascending false gives ' ORDER BY u.lastName DESC'.
            order = " ORDER BY u." + metadata.getSortBy() + (metadata.isAscending() ? " ASC" : " DESC");
        }
        // The count and the page share the same where clause, so the total covers every match, not
        // just the returned page.
        Query count = entityManager.createQuery("SELECT COUNT(u) FROM User u" + where);
        Query query = entityManager.createQuery("SELECT u FROM User u" + where + order);
        if (filtered) {
            count.setParameter("userName", userName);
            query.setParameter("userName", userName);
        }
        if (metadata != null) {
            // A negative start is clamped to 0. For example, start 20 with page size 10 returns
            // the 21st to 30th matches.
            query.setFirstResult(Math.max(0, metadata.getStartIndex()));
            // A page size of 0 or less leaves the number of rows unlimited.
            if (metadata.getPageSize() > 0) {
                query.setMaxResults(metadata.getPageSize());
            }
        }
        // Cast through Number so that any numeric type the COUNT returns is accepted.
        long total = ((Number) count.getSingleResult()).longValue();
        return new SearchResult<User>(query.getResultList(), total);
    }

    public String getAdministratorUserName() {
        // Read on every call, so a change to the system property takes effect at once.
        return System.getProperty(ADMINISTRATOR_PROPERTY, DEFAULT_ADMINISTRATOR);
    }

    public User getAdministratorUser() {
        return getUser(getAdministratorUserName());
    }

    /**
     * Checks that the user's entry still exists in the directory and replaces its roles by the
     * directory roles that the database knows.
     */
    public User synchronizeUser(UserKey key) throws UserSynchronizationException {
        User user = getUser(key);
        // Only stored users that have an external key can be synchronized.
        if (user == null || user.getExternalKey() == null) {
            throw new UserSynchronizationException("No external user is stored for the key.");
        }
        LdapContext context = null;
        try {
            // Once the context is open, the finally block closes it whatever happens afterwards.
            context = userLdapContext.openContext();
            // Throws NameNotFoundException when the entry is gone.
            context.getAttributes(user.getExternalKey());
            Set<Role> roles = new HashSet<Role>();
            // Roles without a database id are skipped. The rest are reloaded through the entity
            // manager, so the user refers to managed instances.
            for (Role role : externalRoleManager.getRolesForUser(context, user.getUserKey())) {
                if (role.getId() != null) {
                    roles.add(entityManager.find(Role.class, role.getId()));
                }
            }
            // Replaces the roles wholesale, dropping any role the directory no longer reports.
            user.setRoles(roles);
            return user;
        } catch (NamingException ne) {
            // Any naming failure, including a missing entry, is wrapped together with the user
            // name.
            throw new UserSynchronizationException("Failed to synchronize user " + user.getUserName(), ne);
        } finally {
            if (context != null) {
                try {
                    context.close();
                } catch (NamingException ne) {
                    // A close failure is only logged, so it does not replace the result or an
                    // exception already being thrown.
                    logger.warn("Failure closing the LdapContext.", ne);
                }
            }
        }
    }

    public UserConfigurationMode getUserConfigurationMode() {
        // The mode follows IUserLdapContext's report of whether the external user model is
        // enabled.
        return userLdapContext.isExternalUserModelEnabled() ? UserConfigurationMode.EXTERNAL
            : UserConfigurationMode.INTERNAL;
    }

    /**
     * Maps the users of the domain to their roles, named "module_permission".
     *
     * @param domain A user name pattern (SQL LIKE); null or empty for all users.
     */
    public Map<User, Set<String>> getUsersAndRoleSets(String domain) {
        Map<User, Set<String>> result = new HashMap<User, Set<String>>();
        // Null metadata means no sort and no paging, so every matching user is loaded.
        for (User user : getUsers(domain, null).getResults()) {
            Set<String> roleNames = new HashSet<String>();
            for (Role role : user.getRoles()) {
                for (Permission permission : role.getPermissions()) {
                    // Names are collected into a set, so a permission reached through two roles
                    // appears once.
                    roleNames.add(roleGenerator.generateRole(permission.getModule().getName(), permission.getName()));
                }
            }
            result.put(user, roleNames);
        }
        return result;
    }

    public User createExternalUser(User user) throws ValidationException {
        if (user == null || user.getExternalKey() == null) {
            throw new ValidationException("An external user must have an external key.");
        }
        // Checks the external key here; createUser then also checks the user name, so both must be
        // unused.
        if (getUserByExternalKey(user.getExternalKey()) != null) {
            throw new ValidationException("The external user " + user.getExternalKey() + " already exists.");
        }
        return createUser(user);
    }

    public User updateExternalUser(User user) throws ValidationException {
        if (user == null || user.getExternalKey() == null) {
            throw new ValidationException("An external user must have an external key.");
        }
        // Requires an external key, then runs the same update as updateUser: roles are checked and
        // the stored password is kept.
        return update(user, true, false);
    }

    @SuppressWarnings("unchecked")
    public List<User> getExternalUsers() {
        return entityManager.createNamedQuery("User.FindExternal").getResultList();
    }

    public boolean deleteExternalUser(UserKey key) {
        // Looks up only by external key; a key holding just an id deletes nothing and returns
        // false.
        User user = (key != null && key.getExternalKey() != null) ? getUserByExternalKey(key.getExternalKey()) : null;
        if (user != null) {
            entityManager.remove(user);
        }
        return (user != null);
    }

    // Validation runs before loading, so the given user's roles may already have been replaced by
    // stored ones. The result is the managed stored user, not the argument.
    private User update(User user, boolean validateRoles, boolean withPassword) throws ValidationException {
        validate(user, validateRoles);
        User stored = (user.getId() != null) ? entityManager.find(User.class, user.getId()) : null;
        if (stored == null) {
            throw new ValidationException("The user " + user.getUserName() + " does not exist.");
        }
        User sameName = getUser(user.getUserName());
        // A name held by another id is rejected. For example, renaming user 5 to user 7's name
        // fails, while keeping user 5's own name passes.
        if (sameName != null && !sameName.getId().equals(stored.getId())) {
            throw new ValidationException("The user name " + user.getUserName() + " is already in use.");
        }
        stored.setUserName(user.getUserName());
        stored.setFirstName(user.getFirstName());
        stored.setLastName(user.getLastName());
        stored.setEmail(user.getEmail());
        stored.setActive(user.isActive());
        // The external key is copied as given, so a null here clears it on the stored user.
        stored.setExternalKey(user.getExternalKey());
        stored.setRoles(user.getRoles());
        if (withPassword) {
            stored.setPassword(user.getPassword());
        }
        return stored;
    }

    /**
     * Checks the user name and, if asked, that each role is stored; the roles are replaced by
     * their stored instances.
     */
    private void validate(User user, boolean validateRoles) throws ValidationException {
        // A name made only of spaces is rejected as blank after trimming.
        if (user == null || user.getUserName() == null || user.getUserName().trim().length() == 0) {
            throw new ValidationException("The user name cannot be null / blank.");
        }
        if (validateRoles) {
            Set<Role> roles = new HashSet<Role>();
            for (Role role : user.getRoles()) {
                // A role without an id counts as not existing and fails validation.
                Role stored = (role.getId() != null) ? entityManager.find(Role.class, role.getId()) : null;
                if (stored == null) {
                    throw new ValidationException("The role " + role.getName() + " does not exist.");
                }
                roles.add(stored);
            }
            user.setRoles(roles);
        }
    }

    @SuppressWarnings("unchecked")
    private User single(Query query) {
        List<User> users = query.getResultList();
        return users.isEmpty() ? null : users.get(0);
    }
}
