/*
 * Holds the JNDI environment properties read from the connection element by JAXB field access.
 * getProperty creates the list on its first call, so callers get a mutable list even when there
 * were no entries.
 */
package com.sysavio.neptune.realm.ldap.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The JNDI environment properties of the directory connection.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConnectionConfiguration", propOrder = {"property"})
public class ConnectionConfiguration {

    protected List<Property> property;

    public List<Property> getProperty() {
        if (property == null) {
            property = new ArrayList<Property>();
        }
        return property;
    }
}
