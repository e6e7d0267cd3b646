package com.sysavio.workflow.auth;

import java.io.Serializable;
import java.security.Principal;
import java.util.List;

/**
 * Specification for the implementation of an {@link IAuthorizationManager}
 * 
 *
 */
public interface IAuthorizationManager extends IAuthorizationManagerLifecycle
{
	/**
	 * This sentinel id is returned by getProtectionKeyIDForName in two cases: when no key has the
	 * name and createIfNotExists is false, or when a key created for the name cannot be read back.
	 * Callers must check for it before using the result as an id. The same value, -1, is
	 * ProtectionKey's default id for a key not yet saved. Its hashCode and equals treat that id
	 * specially, falling back to identity. A returned -1 therefore cannot be told apart from the
	 * id of an unsaved key. Passing it to getProtectionKey(int) matches only keys whose id is
	 * still -1.
	 */
	public static final int PROTECTION_KEY_NOT_FOUND = -1;
	
	/**
	 * Obtain the list of all {@link Module} that are currently available in the system.
	 * 
	 * @return a list of {@link Module}
	 */
    List<Module> getModules();

    /**
     * Obtain the list of roles that are available in the system.
     * 
     * @return the list of all available roles
     * @throws AuthorizationException
     */
    List<Role> getRoles() throws AuthorizationException;
    
    /**
     * Returns the {@link Role} matching the {@link Serializable} key 
     * 
     * @param key unique key for the {@link Role}
     * @return the {@link Role} for the {@link Serializable} key
     * @throws AuthorizationException
     */
    Role getRole(Serializable key) throws AuthorizationException;

    /**
     * Create a new {@link Role} from the {@link Role} instance in memory
     * 
     * @param role the {@link Role} instance to persist to the database
     * @return the {@link Role} instance that was added to the database
     * @throws AuthorizationException
     */
    Role createRole(Role role) throws AuthorizationException;

    /**
     * Update the {@link Role} by performing a write through to the database
     * 
     * @param role the {@link Role} to update
     * @return the {@link Role} that was updated
     * @throws AuthorizationException
     */
    Role updateRole(Role role) throws AuthorizationException;

    /**
     * Delete the {@link Role} from the database
     * @throws AuthorizationException
     */
    void deleteRole(Role role) throws AuthorizationException;

    /**
     * Returns the {@link Permission} matching the specified {@link Serializable} key
     * @param key the unique identifier for the {@link Permission}
     * @return the {@link Permission} matching the specified {@link Serializable} key
     */
    Permission getPermission(Serializable key);

    /**
     * Returns the {@link Credentials} instance matching the specified instance of 
     * {@link Principal}.
     * 
     * @param principal the principal to use against the underlying credentials source
     * @return the {@link Credentials} instance for the given {@link Principal} instance
     * @throws AuthorizationException
     */
    Credentials getCredentials(Principal principal)
        throws AuthorizationException;

    
    
    
    
    
    
    /**
     * Obtain a list of all {@link ProtectionKey} persisted in database
     * @return a list of all {@link ProtectionKey}
     */
    List<ProtectionKey> getAllProtectionKeys();
    
    /**
     * Obtain the information of a {@link ProtectionKey} instance from its unique id
     * @return the {@link ProtectionKey} found, or null
     */
    ProtectionKey getProtectionKey( int protKeyID );
    
    /**
     * Obtain the information of a {@link ProtectionKey} instance from its name
     * @return the {@link ProtectionKey} found, or null
     */
    ProtectionKey getProtectionKey( String name );
    
    /**
     * Adds a protection key to the database
     * @param protectionKey the {@link ProtectionKey} to be made persistent
     */
    void addProtectionKey( ProtectionKey protectionKey );
    
    /**
     * Obtains the id of the protection key with the given name.
     * If no protection key is found in the DB for the name and createIfNotExists is set to 
     * true then a new protection key with that name is created.
     * @param protectionKey			the protection key name
     * @param createIfNotExists		If this is set to true and a protection key with
     * 								the given name does not exist in the DB 
     * 								then it will be created. If set to false and no
     * 								protection key is found, PROTECTION_KEY_NOT_FOUND is returned.
     * @return the id of the protection key, or PROTECTION_KEY_NOT_FOUND
     */
    int getProtectionKeyIDForName( String protectionKey, boolean createIfNotExists );

    
}
