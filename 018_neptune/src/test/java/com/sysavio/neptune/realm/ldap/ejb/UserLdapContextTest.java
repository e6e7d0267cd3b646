/*
 * Builds a UserLdapContext and calls create to load its configuration. It then checks the Role
 * entity's search settings and that a class with no entry gives null. A hand-built SearchResult
 * with cn and description attributes and a full DN is passed to createRole, and the resulting
 * role's name, description and external key are checked.
 */
package com.sysavio.neptune.realm.ldap.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.sysavio.neptune.realm.ldap.conf.Entity;
import com.sysavio.neptune.realm.ldap.conf.SearchScope;
import com.sysavio.neptune.realm.persist.Role;

import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchResult;

import org.junit.Test;

/**
 * Loads the shipped ldap.cfg.xml and maps a directory group to a role.
 */
public class UserLdapContextTest {

    @Test
    public void createsRoleFromDirectoryGroup() throws Exception {
        UserLdapContext context = new UserLdapContext();
        // create is called first so that the configuration is loaded before the entity service is
        // read.
        context.create();
        assertFalse(context.isExternalUserModelEnabled());

        Entity entity = context.getEntityService().getEntityConfiguration(Role.class);
        assertEquals(SearchScope.SUBTREE, entity.getSearch().getQuery().get(0).getSearchControl().getSearchScope());
        assertEquals(Integer.valueOf(30), entity.getSearch().getDefaultTimeLimit());
        // A class with no configured entity gives null rather than an exception.
        assertNull(context.getEntityService().getEntityConfiguration(String.class));

        // true makes attribute IDs case-insensitive, so a lookup of "CN" finds "cn".
        BasicAttributes attributes = new BasicAttributes(true);
        attributes.put("cn", "Operators");
        attributes.put("description", "Work order operators");
        SearchResult result = new SearchResult("cn=Operators", null, attributes);
        // The full DN set here, not the relative name "cn=Operators", becomes the role's external
        // key, as the last assertion shows.
        result.setNameInNamespace("cn=Operators,ou=Groups,dc=example,dc=com");

        Role role = context.getEntityService().createRole(null, result);
        assertEquals("Operators", role.getName());
        assertEquals("Work order operators", role.getDescription());
        assertEquals("cn=Operators,ou=Groups,dc=example,dc=com", role.getExternalKey());
    }
}
