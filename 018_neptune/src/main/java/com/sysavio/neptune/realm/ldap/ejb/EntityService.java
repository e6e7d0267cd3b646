/*
 * Turns directory search results into realm Role objects using the entity mappings of the LDAP
 * configuration. getEntityConfiguration picks the Entity whose type equals a class's fully
 * qualified name. createRole uses that Entity to set the role's external key to the entry's DN.
 * Then, for each mapped property, it copies the first value of the named attribute into the
 * matching String bean property through setProperty. The entity list given to the constructor is
 * read on every call.
 */
package com.sysavio.neptune.realm.ldap.ejb;

import com.sysavio.neptune.realm.ldap.conf.Entity;
import com.sysavio.neptune.realm.ldap.conf.EntityProperty;
import com.sysavio.neptune.realm.ldap.service.IEntityService;
import com.sysavio.neptune.realm.persist.Role;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * The entity service built from the entities of the LDAP configuration. An entity property
 * names a String property of the realm entity class; its value names the directory attribute
 * read into it.
 */
public class EntityService implements IEntityService {

    /** The configured entities. */
    protected List<Entity> entities;

    /**
     * Keeps the given list itself; a null list makes every lookup return null.
     */
    public EntityService(List<Entity> entities) {
        this.entities = entities;
    }

    /** {@inheritDoc} */
    public Entity getEntityConfiguration(Class<?> entityClass) {
        if (entities != null) {
            for (Entity entity : entities) {
                // Linear search by fully qualified class name. With duplicate types the first
                // entry wins, and a null entityClass fails here.
                if (entityClass.getName().equals(entity.getType())) {
                    return entity;
                }
            }
        }
        return null;
    }

    /** {@inheritDoc} */
    public Role createRole(LdapContext context, SearchResult result) throws NamingException {
        Entity entity = getEntityConfiguration(Role.class);
        // A role cannot be built without a Role mapping, so this is an error rather than a null
        // result.
        if (entity == null) {
            throw new IllegalStateException("No LDAP entity is configured for " + Role.class.getName());
        }
        Role role = new Role();
        // The DN identifies the role in the directory; it is the search base of the "Find" query.
        role.setExternalKey(result.getNameInNamespace());
        Attributes attributes = result.getAttributes();
        for (EntityProperty property : entity.getProperties().getProperty()) {
            String attributeName = property.getValue();
            // Mappings with a blank attribute name are skipped instead of looking up an empty
            // attribute.
            if (attributeName == null || attributeName.trim().length() == 0) {
                continue;
            }
            // Trims the configured name; for example, a value of ' cn ' looks up the cn attribute.
            Attribute attribute = attributes.get(attributeName.trim());
            // Attribute.get returns only the first value, so a multi-valued attribute contributes
            // just one value.
            Object value = (attribute != null) ? attribute.get() : null;
            // An attribute that is missing from the entry or has no value leaves the property as
            // the new Role set it.
            if (value != null) {
                setProperty(role, property.getName(), value.toString());
            }
        }
        return role;
    }

    /**
     * Finds the writable String bean property of the given name by introspection and invokes its
     * setter. It ends either by returning after one write or by throwing IllegalStateException.
     */
    private void setProperty(Object target, String propertyName, String value) {
        try {
            for (PropertyDescriptor descriptor : Introspector.getBeanInfo(target.getClass()).getPropertyDescriptors()) {
                // Name, setter and String type must all match. For example, a property with only a
                // getter, or one of type Long, is passed over and ends in the error below.
                if (descriptor.getName().equals(propertyName) && descriptor.getWriteMethod() != null
                        && descriptor.getPropertyType() == String.class) {
                    descriptor.getWriteMethod().invoke(target, value);
                    return;
                }
            }
        } catch (IntrospectionException ie) {
            throw new IllegalStateException("Cannot inspect " + target.getClass().getName(), ie);
        } catch (ReflectiveOperationException roe) {
            throw new IllegalStateException("Cannot set " + propertyName + " of " + target.getClass().getName(), roe);
        }
        // Reached only when no descriptor matched, so a misspelt property name in the
        // configuration fails the whole role.
        throw new IllegalStateException(target.getClass().getName() + " has no String property " + propertyName);
    }
}
