package com.sysavio.workflow.web.util;

/**
 * Contains constants related to the Action handlers 
 * 
 *
 */
public class ActionConstants { 
    /**
     * the list method indentifer string
     */
    public static final String list = "list";
    
    /**
     * the fresh list method indentifer string
     */
    public static final String listFresh = "listFresh";
    
    /**
     * the scroll id string
     */
    public static final String scroll = "scroll";
    /**
     * the sort id string
     */
    public static final String sort = "sort";
    /**
     * the change state method indentifer string
     */
    public static final String changeState = "changeState";
    /**
     * the filter method indentifer string
     */
    public static final String filter = "filter";
    /**
     * the report method indentifer string
     */
    public static final String report = "report";
    /**
     * the delete method indentifer string
     */
    public static final String delete = "delete";

    /**
     * the add method indentifer string
     */
    public static final String add = "add";
    /**
     * the save method indentifer string
     */
    public static final String save = "save";
    /**
     * the edit method indentifer string
     */
    public static final String edit = "edit";
    /**
     * the update method indentifer string
     */
    public static final String update = "update";
    /**
     * the method indentifer string
     */
    public static final String METHOD_NAME = "methodName";
    /**
     * the UnDeletedUsers string
     */
    public static final String UNDELETED_RESOURCES = "UnDeletedUsers";
    /**
     * the UnChangedUsers string
     */
    public static final String UNCHANGED_RESOURCES = "UnChangedUsers";
    
    /**
     * Key string for roles left undeleted, kept beside UNDELETED_RESOURCES and
     * UNCHANGED_RESOURCES. Code matching it compares the literal, so changing the value breaks
     * those lookups.
     */
    public static final String UNDELETED_ROLES = "UnDeletedRoles";
}
