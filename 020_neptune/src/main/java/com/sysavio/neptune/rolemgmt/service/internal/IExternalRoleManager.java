package com.sysavio.neptune.rolemgmt.service.internal;

import com.sysavio.neptune.realm.persist.Role;
import com.sysavio.neptune.realm.persist.UserKey;
import com.sysavio.neptune.rolemgmt.service.IRoleManager;

import java.util.Set;

import javax.ejb.Local;
import javax.naming.ldap.LdapContext;

/**
 * The read-only role manager of the roles kept in the external directory.
 */
@Local
public interface IExternalRoleManager extends IRoleManager {

    /**
     * @param context The open directory context, left open.
     * @param userKey The key of the user.
     * @return The directory roles of the user.
     */
    public Set<Role> getRolesForUser(LdapContext context, UserKey userKey);
}
