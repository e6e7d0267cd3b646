/*
 * Binds one entity element of the LDAP configuration: a required type attribute that names a realm
 * entity class, a properties wrapper of property to attribute mappings, and a search wrapper of
 * named queries with a default time limit. JAXB fills the fields directly. The getters of both
 * wrappers and of their lists create empty instances when they are absent, so code such as
 * EntityService.createRole can walk them without null checks.
 */
package com.sysavio.neptune.realm.ldap.conf;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * How a realm entity class (such as com.sysavio.neptune.realm.persist.Role) is read from the
 * directory: its property to attribute mapping and its named searches.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Entity", propOrder = {"properties", "search"})
public class Entity {

    // Marked required for the schema, but the getter below still copes with a missing element.
    @XmlElement(required = true)
    protected Properties properties;

    @XmlElement(required = true)
    protected Search search;

    @XmlAttribute(name = "type", required = true)
    protected String type;

    // Creates and keeps an empty Properties when none was read, so later calls return that same
    // instance.
    public Properties getProperties() {
        if (properties == null) {
            properties = new Properties();
        }
        return properties;
    }

    public Search getSearch() {
        if (search == null) {
            search = new Search();
        }
        return search;
    }

    /**
     * @return The fully qualified name of the realm entity class.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    // Anonymous wrapper type that holds the property elements nested under properties.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Properties {

        protected List<EntityProperty> property;

        public List<EntityProperty> getProperty() {
            if (property == null) {
                property = new ArrayList<EntityProperty>();
            }
            return property;
        }
    }

    // Anonymous wrapper of the query elements; its defaultTimeLimit starts at 0 when the attribute
    // is absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Search {

        protected List<Query> query;

        /** The time limit in seconds of the queries that set none. */
        @XmlAttribute(name = "defaultTimeLimit")
        protected Integer defaultTimeLimit = 0;

        public List<Query> getQuery() {
            if (query == null) {
                query = new ArrayList<Query>();
            }
            return query;
        }

        /**
         * Returns 0 unless the attribute or the setter gave another value; a null passed to the
         * setter is returned as it is.
         */
        public Integer getDefaultTimeLimit() {
            return defaultTimeLimit;
        }

        public void setDefaultTimeLimit(Integer defaultTimeLimit) {
            this.defaultTimeLimit = defaultTimeLimit;
        }
    }
}
