package com.sysavio.neptune.usermgmt.service;

import com.sysavio.neptune.realm.persist.SearchMetadata;
import com.sysavio.neptune.realm.persist.SearchResult;
import com.sysavio.neptune.realm.persist.User;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.validation.ValidationException;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * provides an interface for creation retrieval and maintenance of user in a authentication service.
 */
public interface IUserManager {

    /**
     * @return List of Users managed by this component
     */
    List<User> getUsers();

    /**
     * Returns the user with the specified key.
     * 
     * @param key The UserKey of the user to return.
     * @return The requested User or null if not found.
     */
    User getUser(UserKey key);

    /**
     * Gets the user by the user name.
     * 
     * @param userName The user name.
     * @return User The user.
     */
    User getUser(String userName);

    /**
     * Gets all users by the email.
     *
     * @param email The user email.
     * @return List of users with the given email.
     */
    List<User> getUserByEmail(String email);

    /**
     * Gets the user by the user external key.
     *
     * @param externalId The user external identifier.
     * @return User.
     */
    User getUserByExternalKey(String externalId);

    /**
     * @param moduleName The module name.
     * @param permissionName The permission name.
     * @return List of users with a specific role/permission
     */
    List<User> getUsersWithPermission(String moduleName, String permissionName);

    /**
     * Creates a new user.
     * 
     * @param user The user to create.
     * @return The created User.
     * @throws ValidationException The user details are not valid.
     */
    User createUser(User user) throws ValidationException;

    /**
     * Updates an existing user details and will not validate the role name, not needed when external authentication service is being used.
     *
     * @param user to be updated
     * @param validateRoles no role and domain validations
     * @return updated user
     * @throws ValidationException
     */
    User updateUserWithoutRoleValidation(User user, boolean validateRoles) throws ValidationException;
    
    /**
     * Updates an existing user.
     * 
     * @param user The user to update.
     * @return The updated User.
     * @throws ValidationException The user details are not valid.
     */
    User updateUser(User user) throws ValidationException;

    /**
     * Updates an existing user.
     * 
     * @param user The user to update.
     * @return The updated User.
     * @throws ValidationException The user details are not valid.
     */
    User updateUserWithPassword(User user) throws ValidationException;

    /**
     * Deletes an existing user.
     * 
     * @param key The UserKey of the user to delete.
     * @return True if the user was deleted otherwise false.
     */
    boolean deleteUser(UserKey key);

    /**
     * Deletes the specified users.
     * 
     * @param keys The keys of the users to delete.
     * @return True if all of the users were deleted otherwise false.
     */
    boolean deleteUsers(UserKey... keys);
    
    /**
     * Sets the specified users active status.
     * 
     * @param userkey
     *            The UserKey of the user we want to change the active status on.
     * @param isActive
     *            the new active status.
     * @return The User with an updated active status.
     */
    User setActiveStatus(UserKey userkey, boolean isActive);
    
    /**
     * @return whether or not this service is considered "read-only" or not
     */
    @Deprecated
    boolean isReadOnly();
    
    /**
     * @param user The user.
     * @return whether or not this service is considered "read-only" or not
     */
    @Deprecated
    boolean isReadOnly(User user);
    
    SearchResult<User> getUsers(SearchMetadata metadata);
    
    /**
     * An overload of getUsers that also takes a user name alongside the SearchMetadata.
     */
    SearchResult<User> getUsers(String userName, SearchMetadata metadata);
    
    String getAdministratorUserName();
    
    User getAdministratorUser();

    /**
     * Synchronization failures are declared as a checked exception, so callers must handle
     * UserSynchronizationException.
     */
    User synchronizeUser(UserKey key) throws UserSynchronizationException;

    UserConfigurationMode getUserConfigurationMode();
    
    /**
     * Users are map keys here, so the User equals and hashCode decide which entries are merged
     * into one role set.
     */
    Map<User, Set<String>> getUsersAndRoleSets(String domain);

    /**
     * External users are created through their own method, which also declares ValidationException
     * for invalid details.
     */
    User createExternalUser(User user) throws ValidationException;

    /**
     * Updating an external user declares ValidationException too, like the other update methods.
     */
    User updateExternalUser(User user) throws ValidationException;
    
    List<User> getExternalUsers();

    boolean deleteExternalUser(UserKey key);
}
