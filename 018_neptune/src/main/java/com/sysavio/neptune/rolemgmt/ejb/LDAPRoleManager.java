package com.sysavio.neptune.rolemgmt.ejb;

import com.sysavio.neptune.realm.ldap.conf.Entity;
import com.sysavio.neptune.realm.ldap.conf.EntityProperty;
import com.sysavio.neptune.realm.ldap.conf.SearchScope;
import com.sysavio.neptune.realm.ldap.service.IEntityService;
import com.sysavio.neptune.realm.ldap.service.IUserLdapContext;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.rolemgmt.service.internal.IExternalRoleManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.security.RolesAllowed;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

import org.apache.log4j.Logger;

/**
 * Read-only role manager backed by the directory. Roles come from LDAP, and only the id and
 * permissions come from the database. Create and delete always throw.
 */
@Local(value = IExternalRoleManager.class)
@Stateless
public class LDAPRoleManager implements IExternalRoleManager
{

    private static final Logger logger = Logger.getLogger(LDAPRoleManager.class); 

    @EJB
    IUserLdapContext userLdapContext;

    @PersistenceContext(unitName = "NeptuneRealm")
    protected EntityManager entityManager;
	
	/**
	 * Gets all of the role for this external service.
	 * @return	- the list of roles.
	 */
    @RolesAllowed(value = "RoleManagement_View")
	public List<Role> getRoles()
	{
		List<Role> roles = new ArrayList<Role>();
    	LdapContext context = null;
        
        try
        {
    		context = userLdapContext.openContext();
            IEntityService entityService = userLdapContext.getEntityService();

    		// No dn is given, so the search starts at the base DN configured for the FindAll
    		// query.
    		NamingEnumeration<SearchResult> results = search(context, "FindAll", null, null);
    		while (results.hasMore())
    		{
    			SearchResult result = results.next();
    			Role role = entityService.createRole(context, result);
                // If the role has a database row, its id and permissions are copied from that row.
                // Otherwise the role keeps whatever createRole built.
                readRolePermissions(role);
    			roles.add(role);
    		}
        }
        catch (NamingException ne) 
        {
        	// The NamingException is wrapped in an unchecked exception. The finally block still
        	// closes the context.
        	throw new RuntimeException("Failed to get roles using LdapContext.", ne);
        }
    	finally
    	{
    		closeContext(context);
    	}

		return roles;
	}

	/**
	 * Gets a role for this external service.
	 * @param roleKey			- the role key
	 * @return	- the role.
	 */
    @RolesAllowed(value = "RoleManagement_View")
	public Role getRole(RoleKey roleKey)
	{
		String externalKey = roleKey.getExternalKey();
		
    	// The external key is the search base, so a role without one cannot be looked up.
    	if (externalKey == null)
    		throw new RuntimeException("No external key present for the role.");
    	
    	Role role = null;
    	LdapContext context = null;
        
        try
        {
    		context = userLdapContext.openContext();
            IEntityService entityService = userLdapContext.getEntityService();

    		// The role's own DN is the search base. Only the first result is used, and null is
    		// returned when nothing matches.
    		NamingEnumeration<SearchResult> results = search(context, "Find", externalKey, null);
    		SearchResult searchResult = null;
			if (results.hasMore())
			{
    			searchResult = results.next();
    			role = entityService.createRole(context, searchResult);
                readRolePermissions(role);
			}
			results.close();
        }
        catch (NamingException ne) 
        {
        	throw new RuntimeException("Failed to get role using LdapContext.", ne);
        }
    	finally
    	{
    		closeContext(context);
    	}

    	return role;
	}

	/**
	 * Gets the roles for the user.
	 * @param context	- the directory's connection context.
	 * @param userKey	- the user key
	 * @return			- the roles for the user.
	 */
	public Set<Role> getRolesForUser(LdapContext context, UserKey userKey)
	{
		// The caller owns the context, so it is not closed here. JNDI fills the FindByUser
		// filter's {0} placeholder with the user's external key and escapes it.
		Set<Role> roles = new HashSet<Role>();
		
    	try
    	{
            IEntityService entityService = userLdapContext.getEntityService();

			NamingEnumeration<SearchResult> results = search(context, "FindByUser", null, new String[] { userKey.getExternalKey() });
			while (results.hasMore())
			{
    			SearchResult result = results.next();
    			Role role = entityService.createRole(context, result);
                readRolePermissions(role);
    			roles.add(role);
			}
        }
        catch (NamingException ne) 
        {
        	throw new RuntimeException("Failed to get roles for user using LdapContext.", ne);
        }

    	return roles;
	}

	/**
	 * Creates a role in the role management service.
	 * @param role					- the role
	 * @return						- the role that was created.
	 */
    @RolesAllowed(value = "RoleManagement_Create")
	public Role createRole(Role role)
	{
		throw new RuntimeException("This operation is not permitted.");
	}

	/**
	 * Updates the role's description.
	 * @param role - the role which includes editable property changes.
	 * @return		- the role that was updated.
	 */
    @RolesAllowed(value = "RoleManagement_Modify")
	public Role updateRole(Role role)
	{
    	// The database row is found by external key, so updates without one are refused.
    	if (role.getExternalKey() == null)
    		throw new RuntimeException("Cannot update an external role with no external key.");
    	
    	// merge returns a different instance from the one passed in. The caller's user count is
    	// saved first and copied onto that result.
    	Integer userCount = role.getUserCount();
    	
    	// A null description is stored as an empty string.
    	if (role.getDescription() == null)
    		role.setDescription("");
    	
        // Only the database row changes; the directory is never written.
        role = entityManager.merge(role);
        role.setUserCount(userCount);
        
        return role;
	}

	/**
	 * Deletes the role from the role management service.
	 * @param roleKey			- the role key for the role to be deleted.
	 * @return					- true if the role is successfully deleted, otherwise false.
	 */
    @RolesAllowed(value = "RoleManagement_Delete")
	public boolean deleteRole(RoleKey roleKey)
	{
		throw new RuntimeException("This operation is not permitted.");
	}

	/**
	 * Deletes the roles from the role management service.
	 * @param roleKeys			- the role keys for the roles to be deleted.
	 * @return					- true if the roles is successfully deleted, otherwise false.
	 */
    @RolesAllowed(value = "RoleManagement_Delete")
	public boolean deleteRoles(RoleKey...roleKeys)
	{
		throw new RuntimeException("This operation is not permitted.");
	}
	
	/**
	 * Returns flag indicating if the role management service is read-only.
	 */
    @RolesAllowed(value = "RoleManagement_View")
	public boolean isReadOnly()
	{
		return true;
	}
	
	/**
	 * Reads the role's persisted permissions if any.
	 * @param role					- the role
	 */
	private void readRolePermissions(Role role)
	{
		// Without an external key no database row can be matched, so the role is left as built.
		if (role.getExternalKey() == null)
			return;
		
		Query query = entityManager.createNamedQuery("Role.FindByExternalKey");
		query.setParameter("externalKey", role.getExternalKey());
		
		try
		{
			// NoResultException means the role has no database row, and the role is then left
			// unchanged. NonUniqueResultException is not caught.
			Role persistedRole = (Role)query.getSingleResult();
			role.setId(persistedRole.getId());
			role.setPermissions(persistedRole.getPermissions());
		}
		catch (NoResultException nre) {}
	}
	
	/**
	 * Finds the configured query with the given name.
	 * @param name					- the query name
	 * @param queries				- the configured queries
	 * @return						- the matching query or null if none
	 */
	private com.sysavio.neptune.realm.ldap.conf.Query getQuery(String name,
			List<com.sysavio.neptune.realm.ldap.conf.Query> queries)
	{
		com.sysavio.neptune.realm.ldap.conf.Query match = null;
		
		// Returns null for a null list or an unknown name. search uses the result without a check,
		// so every query name passed to it must be configured.
		if (queries != null)
		{
			for (com.sysavio.neptune.realm.ldap.conf.Query query : queries)
			{
				// If names repeat, the first matching query wins.
				if (name.equals(query.getName()))
				{
					match = query;
					break;
				}
			}
		}
		
		return match;
	}

	/**
	 * Runs the named query on the directory service using LdapContext search.
	 * @param context				- the LDAP directory's context
	 * @param queryName				- the name of the query for the entity
	 * @param dn					- the distinguished name for the query search base or null if not applicable
	 * @param filterArguments		- the filter arguments if applicable
	 * @return						- the naming enumerator for the query's search results
	 * @throws NamingException		- if naming error occurs
	 */
	private NamingEnumeration<SearchResult> search(LdapContext context, String queryName, 
			String dn, String[] filterArguments) throws NamingException
	{
        IEntityService entityService = userLdapContext.getEntityService();

		Entity entity = entityService.getEntityConfiguration(Role.class);
		com.sysavio.neptune.realm.ldap.conf.Query query = getQuery(queryName, entity.getSearch().getQuery());
		
		SearchControls controls = new SearchControls();
		controls.setCountLimit(query.getSearchControl().getCountLimit());
		controls.setDerefLinkFlag(query.getSearchControl().isDerefLinkFlag());
		controls.setReturningObjFlag(query.getSearchControl().isReturningObjectFlag());
		controls.setSearchScope(translateSearchScope(query.getSearchControl().getSearchScope()));
		
		// The query's own time limit takes precedence over the entity default.
		Integer timeLimit = query.getSearchControl().getTimeLimit();
		if (timeLimit == null)
		{
			timeLimit = entity.getSearch().getDefaultTimeLimit();
		}
		// The configuration is in seconds and SearchControls expects milliseconds, so 30 becomes
		// 30000.
		controls.setTimeLimit(timeLimit * 1000);
		
		// Only attributes that are mapped by entity properties are fetched. Blank values are
		// skipped and the rest are trimmed.
		controls.setReturningAttributes(getReturningAttributes(entity));
		
		// A null dn falls back to the base DN configured for the query.
		if (dn == null)
			dn = query.getBaseDN();
		
		return context.search(dn, query.getFilter(), filterArguments, controls);
	}
	
	/**
	 * Translates the search scope enumeration to an integer.
	 * @param searchScope				- the search scope
	 * @return							- the integer search scope
	 */
	private int translateSearchScope(SearchScope searchScope)
	{
		// Any value not listed keeps OBJECT_SCOPE. A null scope throws NullPointerException from
		// the switch.
		int scope = SearchControls.OBJECT_SCOPE;
		
		switch (searchScope)
		{
			case OBJECT:
				scope = SearchControls.OBJECT_SCOPE;
				break;
			
			case ONE_LEVEL:
				scope = SearchControls.ONELEVEL_SCOPE;
				break;
				
			case SUBTREE:
				scope = SearchControls.SUBTREE_SCOPE;
				break;
		}
		
		return scope;
	}

	/**
	 * Gets the schema attribute names of the properties for the entity.
	 * @param entity				- the entity
	 * @return						- the schema attribute names of the properties for the entity
	 */
	private String[] getReturningAttributes(Entity entity)
	{
		List<String> attributeNames = new ArrayList<String>();
		
		for (EntityProperty property : entity.getProperties().getProperty())
		{
			String attrName = property.getValue();
			if (attrName != null && attrName.trim().length() > 0)
				attributeNames.add(attrName.trim());
		}
		
		return attributeNames.toArray(new String[attributeNames.size()]);
	}
	
	/**
	 * Closes the directory context.
	 * @param context		- the directory context
	 */
	private void closeContext(LdapContext context)
	{
		// context is null when openContext failed. Close errors are logged and not rethrown, so
		// they do not hide the exception already in flight.
		if (context != null)
		{
			try
			{
				context.close();
			}
			catch (Exception e)
			{
	            logger.warn("Failure closing the LdapContext.", e);
			}
		}
	}
}
