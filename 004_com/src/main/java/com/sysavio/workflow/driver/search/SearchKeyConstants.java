/*
 * String keys shared by the search code to name criteria fields. DuplicateProcessChecker uses
 * TEMPLATE_NAME as the field compared with a template's name. The others are plain constants with
 * no logic attached.
 */
package com.sysavio.workflow.driver.search;

public class SearchKeyConstants
{
	public static final String STATUS = "status";
	public static final String TOKEN_STATUS = "tokenstatus";
	public static final String ACCESSLEVEL = "AccessLevel";
	public static final String WO_START_DATE = "start";
	public static final String OR_MAP = "OrMap";
	public static final String TEMPLATE_NAME = "processDefinition.name";
	public static final String TEMPLATE_CLASS = "template.class";
	public static final String RESOURCE_GROUP = "resourceGroup";
	public static final String CHILD_TOKEN = "child";
	public static final String PARENT = "parent";
	public static final String PROCESS_INSTANCE = "processInstance"; 
	public static final String PROCESS_DEFINITION = "processDefinition";
}
