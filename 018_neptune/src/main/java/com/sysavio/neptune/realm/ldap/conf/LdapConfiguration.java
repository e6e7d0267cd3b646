/*
 * Root object of the LDAP configuration: the enabled flag, the connection properties and the
 * entity mappings, all bound by JAXB field access. Only the entity list is created on demand; the
 * connection stays null until it is read or set.
 */
package com.sysavio.neptune.realm.ldap.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of ldap.cfg.xml: whether the external user model is enabled, the directory
 * connection and the mapping of the realm entities to directory entries.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LdapConfiguration", propOrder = {"connection", "entities"})
public class LdapConfiguration {

    @XmlElement(required = true)
    protected ConnectionConfiguration connection;

    // Expects entity elements inside an entities wrapper element; for example, an entities element
    // holding two entity elements gives a list of two.
    @XmlElementWrapper(name = "entities")
    @XmlElement(name = "entity")
    protected List<Entity> entities;

    // A primitive, so an absent enabled attribute reads as false.
    @XmlAttribute(name = "enabled")
    protected boolean enabled;

    public ConnectionConfiguration getConnection() {
        return connection;
    }

    public void setConnection(ConnectionConfiguration connection) {
        this.connection = connection;
    }

    public List<Entity> getEntities() {
        if (entities == null) {
            entities = new ArrayList<Entity>();
        }
        return entities;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
