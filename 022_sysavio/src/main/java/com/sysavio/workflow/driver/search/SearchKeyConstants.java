/*
 * Names the keys of the search map. Several of them are also the field names that
 * SearchParameterBase branches on when it writes where conditions.
 */
package com.sysavio.workflow.driver.search;

/**
 * This class contain constants for the keys of the map of search information passed to the search driver.
 */
public class SearchKeyConstants {
	/**
	 * Status keys.
	 */
	public static final String STATUS = "status";
	/**
	 * A parameter named STATUS or PROCESS_STATUS tests the token alias's operationalStatus column.
	 */
	public static final String PROCESS_STATUS = "operationalStatus";
	/**
	 * A parameter with this field name declares its own CustomToken alias and tests that token's
	 * status column.
	 */
	public static final String TOKEN_STATUS = "tokenstatus";

	// fields involved in the search
	public static final String ACCESSLEVEL = "AccessLevel";
	/**
	 * A field named "start" is rewritten to this column on the token alias.
	 */
	public static final String START_DATE = "startTime";
	public static final String CREATE_ID = "createId";
	public static final String END_DATE = "end";
	public static final String OR_MAP = "OrMap";

	public static final String TEMPLATE_ID = "templateId";
	public static final String TEMPLATE_NAME = "processDefinition.name";
	public static final String TEMPLATE_CLASS = "template.class";
	public static final String CHILD_TOKEN = "child";
	
	public static final String PARENT = "parent";
	public static final String PROCESS_INSTANCE = "processInstance";
	public static final String PROCESS_DEFINITION = "processDefinition";
	
	public static final String SUBPROCESS = "subprocess";
    public static final String FILTERSUBPROCESS = "hidesubprocess";
    
    public static final String AJAX_GET_CHILDREN = "getChildren";
    public static final String AJAX_ID = "id";
    
    public static final String INCLUDE_DELETED = "all";
}
