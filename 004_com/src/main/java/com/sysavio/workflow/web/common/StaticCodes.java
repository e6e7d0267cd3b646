/*
 * Holds string constants shared across the web layer: object keys, forward names, tab identifiers,
 * dotted message keys, dynamic form field descriptors, permission section names and tree-view
 * keys. The class has no behaviour, so its values matter only as exact text. Two constants with
 * the same text match the same value at runtime. Changing a value changes every comparison or
 * lookup that uses it.
 */
package com.sysavio.workflow.web.common;

public class StaticCodes {
	// Keys individual objects
	public static final String RESOURCE_TYPES 							= "RESOURCETYPES";
	/**
	 * These values are upper-case with no separators, unlike the camel-case form and forward names
	 * below, so callers should use the constant rather than retype the text.
	 */
	public static final String FUNCTIONAL_TYPES 						= "FUNCTIONALTYPES";
	public static final String RESOURCE_GROUPS							= "RESOURCEGROUPS";
	public static final String RESOURCE_GROUPS_FOR_TYPE					= "RESOURCEGROUPSFORTYPE";
	public static final String HUMAN_RESOURCES							= "HUMANRESOUCES";
	public static final String IS_HUMAN_RESOURCE_TYPE					= "ISHUMANRESOURCETYPE";

	public static final String RESOURCE_FORM							="resourceForm";
	// Forward names
	public static final String FORWARD_CREATE_RESOURCE 					="createResource";
	public static final String FORWARD_POST_CREATE_RESOURCE 			="postCreateResource";
	public static final String FORWARD_RESOURCES_LIST				 	="resourcesList";

	public static final String FORWARD_RESOURCE_DETAILS 				="resourceDetails";
	public static final String FORWARD_DELETE_RESOURCES 				="deleteResources";

	public static final String FORWARD_RESOURCE_TYPE_DETAILS 			="resourceTypeDetails";
	public static final String FORWARD_RESOURCE_GROUP_DETAILS 			="resourceGroupDetails";

	public static final String FORWARD_WORKORDER_SEARCH_RESULT			= "workOrderSearchResult";

    public static final String OUTPUT_DATA = "OUTPUT";
    public static final String SEARCH_CRITERIA = "Search_Criteria";

    /**
     * Each of the four tab identifiers starts with Tabbed, so a prefix check on Tabbed matches all
     * of them and nothing else in this class.
     */
    public static final String MODIFY_TAB_ITEM = "TabbedModify";
    public static final String QUEUE_TAB_ITEM = "TabbedQueue";
    public static final String MODIFY_ALERT_TAB_ITEM = "TabbedAlertsModify";
    public static final String MODIFY_ALERT_PATTERN_TAB_ITEM = "TabbedAlertPatternModify";
    
    public static final String DYNAMIC_PAGE = "page";

    public static final String STATUS_OFFLINE = "";
    public static final String STATUS_ONLINE = "";
    public static final String RESOURCE_CREATED = "resourceCreated";
    public static final String RESOURCE_UPDATED = "resourceUpdated";
    /**
     * These are capitalised display words compared as exact text, so a lower-case online does not
     * equal RESOURCE_ONLINE.
     */
    public static final String RESOURCE_OFFLINE ="Offline";
    public static final String RESOURCE_ONLINE ="Online";

	/**
	 * These match the text that Boolean.toString produces, so they compare equal to a formatted
	 * boolean and parse back with Boolean.parseBoolean.
	 */
	public static final String TRUE = "true";
	public static final String FALSE = "false";
	
	public static final String TABLE_CONFIG = "TableCofig";
	
	/**
	 * These are full words, not asc or desc, so a sort order held as text must use exactly these
	 * values to compare equal.
	 */
	public static final String SORTING_ASC = "ASCENDING";
    public static final String SORTING_DESC = "DESCENDING";
	
	public static final String EMPTY_STRING = "";
	/**
	 * COMMA is a one-character separator; for example, splitting the text 10,20,50 on it yields
	 * three items.
	 */
	public static final String COMMA = ",";
	 
	/**
	 * These are setting names, not numbers, so the actual page size, sizes, order and page number
	 * come from wherever these names are looked up.
	 */
	public static final String DEFAULT_PAGE_SIZE = "defaultPageSize";
	public static final String PAGE_SIZES = "pageSizes";
	public static final String DEFAULT_SORTING_ORDER = "defaultSortingOrder";
	public static final String DEFAULT_PAGE_NO = "defaultPageNo";
		
	public static final String CHECK_BOX_STATUS = "CheckboxStatus";
	public static final String SESSION_EXPIRED = "SESSION_EXPIRED";
	public static final String USER_CREDENTIALS = "credentials";
	/**
	 * This is a dotted message key, not the message text shown to the user.
	 */
	public static final String INVALID_USER_CREDENTIALS_MSG = "invalid.user.credentials";
	
	// CONSTANTS RELATED TO FORM DYNAMIC FIELDS
	public static final String FIELD_NAME = "name";
	/**
	 * Several descriptor names share text: value is used by FIELD_VALUE_PARAM and
	 * FIELD_TYPE_OPTION_VALUE, and list by FIELD_LIST_PARAM and FIELD_TYPE_LIST. A string match
	 * therefore cannot tell which of a pair was meant; the surrounding context must decide.
	 */
	public static final String OR_LIST = "orList";
	public static final String FIELD_KEY = "key";
	public static final String FIELD_LABEL = "label";
	public static final String FIELD_PARAM_TYPE = "paramType";
	public static final String FIELD_VALUE_PARAM = "value";
	public static final String FIELD_LIST_PARAM = "list";
	public static final String FIELD_RANGE_PARAM = "range";
	public static final String FIELD_DATA_TYPE = "dataType";
	public static final String FIELD_DYNAMIC = "dynamic";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_TYPE_DROPDOWN = "dropdown";
	public static final String FIELD_TYPE_LIST = "list";
	public static final String FIELD_TYPE_OPTION = "option";
	public static final String FIELD_TYPE_OPTION_VALUE = "value";
	public static final String FIELD_TYPE_OPTION_TEXT = "text";
	public static final String FIELD_SOURCE = "source";
	/**
	 * A source that is neither xml nor db matches neither constant, so it falls outside both
	 * source branches.
	 */
	public static final String FIELD_SOURCE_XML = "xml";
	public static final String FIELD_SOURCE_DB = "db";
	public static final String FIELD_NAME_WORKORDER_TEMPLATE = "workOrderTemplate";
	public static final String FIELD_NAME_RESOURCE_GROUP = "resourceGroup";
	public static final String FIELD_NAME_PROTECTION_KEY = "protectionKey";
	public static final String FIELD_NAME_PRIORITY = "priority";
	public static final String FIELD_OPERATOR = "operator";
	
	// Constants for work order page
	public static final String SOURCE_PAGE = "sourcePage";
	/**
	 * SOURCE_PAGE_WOSEARCH has the same text as WORKORDER_SEARCH_PAGE, and SOURCE_PAGE_DASHBOARD
	 * has the same text as PREVIOUS_PAGE_DASHBOARD, so either constant of a pair matches the same
	 * value.
	 */
	public static final String SOURCE_PAGE_WOSEARCH = "workOrderSearch";
	public static final String SOURCE_PAGE_DASHBOARD = "dashBoard";
	
    // Constants for Details page
	public static final String DETAILS_PAGE = "detailsPage";
	public static final String SESSION_WOSEARCH_CRITERIA_MAP = "searchCriteriaMap"; 
	public static final String SOURCE_PAGE_DETAILS = "workOrderDetails";
	
	public static final String INFO_MESSAGE = "infoMessages";
	public static final String INFO_ERROR = "errorMessages";
	
	/**
	 * These are dotted message keys for empty search results, one for work orders and one for
	 * resources.
	 */
	public static final String SEARCH_RESULTS_NOWORKORDERS = "workOrders.searchResult.noRecords";
	public static final String SEARCH_RESULTS_NORESOURCES = "resourcesList.noRecords";
	
	public static final String PERFORM_TASK_PERMISSION_REQUIRED = "role.permissions.performTask.required";
	public static final String USER_ROLE_CHANGE_NOT_ALLOWED = "user.role_change_not_allowed";
	public static final String WORKORDER_SAVED_SUCCESSFULLY = "workorder.saved.successfully";
	public static final String UNCHANGED_RESOURCES = "unchanged.resources";	
	
	// Role & permissions forms const
	public static final String ROLE_MODULES_LIST = "Modules";
	public static String WORKORDER_SEARCH_PAGE = "workOrderSearch";
	
	// Workflow Modules
	public static final String SECTION_VIEW_RESOURCES = "View Resources";
	/**
	 * Section names are readable text with spaces and mixed case, so matching needs the exact
	 * text. For example, View Roles is plural while Create Role is singular.
	 */
	public static final String SECTION_CREATE_RESOURCES = "Create Resources";
	public static final String SECTION_UPDATE_RESOURCES = "Update Resources";
	public static final String SECTION_DELETE_RESOURCES = "Delete Resources";
	public static final String SECTION_VIEW_WORKORDERS = "View Work Orders";
	public static final String SECTION_CREATE_WORKORDERS = "Create Work Orders";
	public static final String SECTION_UPDATE_WORKORDERS = "Update Work Orders";
	public static final String SECTION_DELETE_WORKORDERS = "Delete Work Orders";
	public static final String SECTION_VIEW_USER = "View User";
	public static final String SECTION_CREATE_USER = "Create User";
	public static final String SECTION_UPDATE_USER = "Update User";
	public static final String SECTION_DELETE_USER = "Delete User";
	public static final String SECTION_VIEW_ROLE = "View Roles";
	public static final String SECTION_CREATE_ROLE = "Create Role";
	public static final String SECTION_UPDATE_ROLE = "Update Role";
	public static final String SECTION_DELETE_ROLE = "Delete Role";
	public static final String SECTION_PERFORM_TASK = "Perform Task";
	/**
	 * This has the same text as SECTION_PERFORM_TASK. SECTION_PERFORM_OTHER_TASKS differs only by
	 * a trailing s, so Perform Tasks equals neither of them.
	 */
	public static final String PERMISSION_NAME_PERFORM_TASK = "Perform Task";
	public static final String SECTION_PERFORM_OTHER_TASKS = "Perform Tasks";
	
	public static final String SECTION_CREATE_ALERT = "Create Alerts";
	public static final String SECTION_MODIFY_ALERT = "Modify Alerts";
	public static final String SECTION_DELETE_ALERT = "Delete Alerts";
	
	public static final String PREVIOUS_PAGE = "previousPage";
	public static final String PREVIOUS_PAGE_DASHBOARD = "dashBoard";
	public static final String PREVIOUS_PAGE_RESOURCE_QUEUE = "resourceQueue";
	/**
	 * This has the same text as FORWARD_RESOURCES_LIST, so comparing a value against either
	 * constant gives the same result.
	 */
	public static final String PREVIOUS_PAGE_RESOURCES_LIST = "resourcesList";
	
	public static final String TEMPLATES_LIST = "templates.list";
	public static final String PRIORITIES_LIST = "priorities.list";
	
	
	public static final String RECS_FOUND = "recFound";
	
	public static final String KEY_TOTAL_RECORDS = "info.workorderdetails.recordsfound";

	/**
	 * The node operations are lower-case words, and TREE_VIEW, TREE_DATA and TREE_RENDERER below
	 * name parts of a tree.
	 */
	public static final String NODE_OPERATION_EXPAND= "expand";
	public static final String NODE_OPERATION_COLLAPSE = "collapse";
	public static final String NODE_OPERATION_SELECT = "select";
	public static final String TREE_VIEW = "view";
	public static final String TREE_DATA = "data";
	public static final String TREE_RENDERER = "renderer";
	public static final String REPOSITORY = "Content Repository";
	
	public static final String FORWARD_TASKS_LIST = "tasksList";
		
}
