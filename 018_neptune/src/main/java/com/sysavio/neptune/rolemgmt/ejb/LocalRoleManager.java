package com.sysavio.neptune.rolemgmt.ejb;

import com.sysavio.cms.portal.util.paging.PageTarget;
import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.RoleKey;
import com.sysavio.neptune.rolemgmt.service.internal.IInternalRoleManager;

import java.util.List;

import javax.annotation.security.RolesAllowed;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

/**
 * Writable role manager backed only by the NeptuneRealm database.
 */
@Local(value = IInternalRoleManager.class)
@Stateless
public class LocalRoleManager implements IInternalRoleManager
{

    @PersistenceContext(unitName = "NeptuneRealm")
    protected EntityManager entityManager;
	
	/**
	 * Gets all of the role for this local JBoss Neptune (CMS UI) role database.
	 * The query is paged and sorted by the paging aspect.
	 * @return	- the list of roles.
	 */
    @RolesAllowed(value = "RoleManagement_View")
    @PageTarget(entityClass = "Role", entityName = "role")
	public List<Role> getRoles()
	{
    	// There is no ORDER BY or limit here, because paging and sorting are left to the
    	// @PageTarget interception.
    	Query query =
    			entityManager.createQuery("SELECT role FROM Role role");
		
		return query.getResultList();
	}

	/**
	 * Gets a role for the JBoss Neptune (CMS UI) role database.
	 * @param roleKey			- the role key
	 * @return	- the role.
	 */
    @RolesAllowed(value = "RoleManagement_View")
	public Role getRole(RoleKey roleKey)
	{
		// Returns null when no row has that id. A null id makes find throw
		// IllegalArgumentException.
		return find(roleKey.getId());
	}
	
	/**
	 * Creates a role in the role management service.
	 * @param role					- the role
	 * @return						- the role that was created.
	 */
    @RolesAllowed(value = "RoleManagement_Create")
	public Role createRole(Role role)
	{
        // The same instance is returned, now managed by the persistence context.
        entityManager.persist(role);
        
        return role;
	}

	/**
	 * Updates the role.
	 * @param role	- the role.
	 * @return		- the role that was updated.
	 */
    @RolesAllowed(value = "RoleManagement_Modify")
	public Role updateRole(Role role)
	{
    	// The returned role is the managed copy; the argument stays detached.
    	return entityManager.merge(role);
	}

	/**
	 * Deletes the role from the JBoss Neptune (CMS UI) role database.
	 * @param roleKey			- the role key for the role to be deleted.
	 * @return					- true if the role is successfully deleted, otherwise false.
	 */
    @RolesAllowed(value = "RoleManagement_Delete")
	public boolean deleteRole(RoleKey roleKey)
	{
        // A missing role gives false instead of an exception.
        Role role = find(roleKey.getId());
        if (role != null)
        {
            entityManager.remove(role);
        }
        
        return (role != null);
	}

	/**
	 * Deletes the roles from the JBoss Neptune (CMS UI) role database.
	 * @param roleKeys			- the role keys for the roles to be deleted.
	 * @return					- true if the roles is successfully deleted, otherwise false.
	 */
    @RolesAllowed(value = "RoleManagement_Delete")
	public boolean deleteRoles(RoleKey...roleKeys)
	{
		// &= does not short-circuit, so every key is tried even after a failure. The result is
		// true only if all were deleted, and true for an empty array.
		boolean result = true;
		
		for (RoleKey roleKey : roleKeys)
			result &= deleteRole(roleKey);
		
		return result;
	}
	
	/**
	 * Returns flag indicating if the role management service is read-only.
	 */
    @RolesAllowed(value = "RoleManagement_View")
	public boolean isReadOnly()
	{
		return false;
	}
	
	/**
	 * Finds the role by id.
	 * @param id		- the role's identifier.
	 * @return			- the role
	 */
	private Role find(Long id)
	{
		return entityManager.find(Role.class, id);
	}
}
