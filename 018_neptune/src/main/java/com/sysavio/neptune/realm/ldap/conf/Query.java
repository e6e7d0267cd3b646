/*
 * Binds one query element of an entity's search. The name attribute identifies it, filter and an
 * optional baseDN give the search, and a nested searchControl element carries
 * javax.naming.directory.SearchControls settings. An absent attribute takes its default from a
 * field initializer or from Java: subtree scope, a count limit of 0, false for both flags and a
 * null time limit.
 */
package com.sysavio.neptune.realm.ldap.conf;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A named directory search: its base DN, its filter (which may hold {0} style arguments) and its
 * search controls.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Query", propOrder = {"searchControl"})
public class Query {

    // Unlike the lazy wrapper getters of Entity, this has no default instance, so getSearchControl
    // returns null until it is set or read.
    @XmlElement(required = true)
    protected SearchControl searchControl;

    @XmlAttribute(name = "name", required = true)
    protected String name;

    // Optional, so getBaseDN may return null.
    @XmlAttribute(name = "baseDN")
    protected String baseDN;

    @XmlAttribute(name = "filter", required = true)
    protected String filter;

    public SearchControl getSearchControl() {
        return searchControl;
    }

    public void setSearchControl(SearchControl searchControl) {
        this.searchControl = searchControl;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBaseDN() {
        return baseDN;
    }

    public void setBaseDN(String baseDN) {
        this.baseDN = baseDN;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    /**
     * The javax.naming.directory.SearchControls settings of a query; the time limit is in seconds.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SearchControl {

        /**
         * Defaults to SUBTREE when the attribute is absent.
         */
        @XmlAttribute(name = "searchScope")
        protected SearchScope searchScope = SearchScope.SUBTREE;

        /**
         * Primitive long, so an absent countLimit reads as 0.
         */
        @XmlAttribute(name = "countLimit")
        protected long countLimit;

        /**
         * A boxed Integer, so an absent timeLimit stays null and can be told apart from an
         * explicit 0.
         */
        @XmlAttribute(name = "timeLimit")
        protected Integer timeLimit;

        /**
         * Both flags are primitives and read as false when absent.
         */
        @XmlAttribute(name = "derefLinkFlag")
        protected boolean derefLinkFlag;

        @XmlAttribute(name = "returningObjectFlag")
        protected boolean returningObjectFlag;

        public SearchScope getSearchScope() {
            return searchScope;
        }

        public void setSearchScope(SearchScope searchScope) {
            this.searchScope = searchScope;
        }

        public long getCountLimit() {
            return countLimit;
        }

        public void setCountLimit(long countLimit) {
            this.countLimit = countLimit;
        }

        public Integer getTimeLimit() {
            return timeLimit;
        }

        public void setTimeLimit(Integer timeLimit) {
            this.timeLimit = timeLimit;
        }

        public boolean isDerefLinkFlag() {
            return derefLinkFlag;
        }

        public void setDerefLinkFlag(boolean derefLinkFlag) {
            this.derefLinkFlag = derefLinkFlag;
        }

        public boolean isReturningObjectFlag() {
            return returningObjectFlag;
        }

        public void setReturningObjectFlag(boolean returningObjectFlag) {
            this.returningObjectFlag = returningObjectFlag;
        }
    }
}
