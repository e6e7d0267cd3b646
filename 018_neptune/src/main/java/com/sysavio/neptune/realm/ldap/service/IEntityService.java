package com.sysavio.neptune.realm.ldap.service;

import com.sysavio.neptune.realm.ldap.conf.Entity;
import com.sysavio.neptune.realm.persist.Role;

import javax.naming.NamingException;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Maps directory entries to realm entities, as ldap.cfg.xml configures it.
 */
public interface IEntityService
{
    /**
     * @param entityClass the realm entity class.
     * @return the configuration of the entity class, or null if none is configured.
     */
    public Entity getEntityConfiguration(Class<?> entityClass);

    /**
     * Builds a role from a directory search result. Its external key is the entry's DN.
     * @param context the directory context the result came from.
     * @param result the search result.
     * @return the role.
     * @throws NamingException if an attribute cannot be read.
     */
    public Role createRole(LdapContext context, SearchResult result) throws NamingException;
}
