package com.evtario.util;

/**
 * Method names a controller dispatches on, plus keys for the resources an action could not delete
 * or change. Callers compare the string values, not the constant names.
 */
public class ActionConstants {
  //types of methodNames for controller
  public static final String list = "list";
  public static final String listFresh = "listFresh";
  public static final String scroll  = "scroll";
  public static final String sort = "sort";
  public static final String changeState = "changeState";
  public static final String filter = "filter";
  public static final String report = "report";
  public static final String delete = "delete";
  public static final String add = "add";
  public static final String save = "save";
  public static final String edit  = "edit";
  public static final String update = "update";

  
  /**
   * The request parameter key that carries one of the method names above.
   */
  public static final String METHOD_NAME = "methodName";	//first thing check in controller for methodName
  public static final String UNDELETED_RESOURCES = "UnDeletedUsers";	  //when some of deleted resources are failed for delete due to dependencies.
  public static final String UNCHANGED_RESOURCES = "UnChangedUsers";	  //when some of deleted resources are failed to change state.
  public static final String UNDELETED_ROLES = "UnDeletedRoles";	  //when some of the roles fail to be deleted.

}
