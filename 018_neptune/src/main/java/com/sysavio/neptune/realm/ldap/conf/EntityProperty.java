/*
 * Binds one property element. The name attribute holds a property name of the entity class, and
 * the element's text content holds a directory attribute name. EntityService reads both to copy
 * attribute values onto a Role.
 */
package com.sysavio.neptune.realm.ldap.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Maps a property of a realm entity (the name) to a directory attribute (the value).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EntityProperty")
public class EntityProperty {

    /**
     * The element's text, so any whitespace around it is kept; EntityService trims it before use.
     */
    @XmlValue
    protected String value;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
