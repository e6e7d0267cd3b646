/*
 * Holds the static rule methods that Struts / Commons Validator calls with its standard signature
 * (bean, ValidatorAction, Field, ActionMessages, Validator, request). Each rule returns false and
 * adds a message under field.getKey() when it fails. Each rule first checks the request URI or
 * query string and passes untouched for requests it does not cover. Work-order and task forms are
 * checked through setupFormLists, which builds the dynamic parameter list, then by required,
 * datatype and max-length checks. Resource forms are checked against the resource type fetched
 * through ServiceRegistry, and the search form is checked field by field from the page
 * configuration.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.util.ResourceConnectionTypeValidator;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.entities.InvalidTaskInstanceException;
import com.sysavio.workflow.web.entities.TaskIdentifier;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.formbeans.SearchForm;
import com.sysavio.workflow.web.formbeans.TaskForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.page.Page;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.Resources;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class WebValidator
{
    private static final Logger logger = Logger.getLogger(WebValidator.class);
    /**
     * Bundle searched by getProperty to turn a search field's label key into display text for
     * messages.
     */
    private static final String MESSAGE_RESOURCES_BUNDLE = "WorkFlowMessageResources";
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Characters rejected in STRING-typed search values; each value is scanned for each of these
     * characters in turn.
     */
    private static final char[] RESTRICTED_CHARS_IN_STRING_DATATYPE = new char[] { '\'' };
    /**
     * These query strings are compared with equals, so the resource and search rules act only when
     * the query string is exactly one of them, with no extra parameters.
     */
    private static final String RESOURCE_CREATE_METHOD = "method=createResource";
    private static final String RESOURCE_UPDATE_METHOD = "method=updateResource";
    private static final String WORKORDER_SEARCH_METHOD = "method=getWorkOrdersBySearch";
    /**
     * Read once, while the class initializes, and reused by every duration check and its message
     * text.
     */
    private static final String durationFormat = getDurationFormat();

    public static boolean validateWorkorderParams(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {
        // Navigation requests that select a template or task instance pass with no checks; the
        // first test is an exact match, the second a substring match.
        if(request.getQueryString().equals("method=selectTemplate") || request.getQueryString().contains("method=selectTaskInstance"))
        {
            return true;
        }

        // A null list means the URI is not one that setupFormLists handles, or no active task
        // could be found; either way there is nothing to check.
        List<TaskFormParameter> paramList = WebValidator.setupFormLists(obj, request);

        if (paramList==null)
        {
            return true;
        }

        List<String> paramNames = new ArrayList<String>();
        List<Object> paramValues = new ArrayList<Object>();

        for (TaskFormParameter formParameter : paramList)
        {
            // Only required parameters enter the required check, but every parameter in paramList
            // still goes through the datatype check below.
            if (formParameter.isRequired)
            {
                // Both branches add an entry, null included, so paramValues stays index-aligned
                // with paramNames; validateRequiredSet pairs them by position.
                if(formParameter.getParamValue() != null)
                {
                    paramValues.add(formParameter.getParamValue());
                }
                else
                {
                    paramValues.add(null);
                }

                paramNames.add(formParameter.getLabel());
                logger.debug("adding for check: " + formParameter.getLabel() + " with value " + formParameter.getParamValue());
            }
            else
            {
                logger.debug("ignoring: " + formParameter.getLabel());
            }
        }

        // validateDataTypeSet is evaluated before "&& isValid", so it runs even after a required
        // failure and the user sees every message in one pass.
        boolean isValid = WebValidator.validateRequiredSet(paramValues, paramNames,field, msgs, obj);
        isValid = WebValidator.validateDataTypeSet(field, msgs, paramList) && isValid;
        // Blank list items are dropped only after validation, so the required check above still
        // sees and rejects a list containing a blank entry.
        removeEmptyItemsFromLists(obj);
        return isValid;
    }

    /**
     * Acts only on WorkOrderTemplateForm, whose parameter list setupFormLists already stored back
     * on the form, so the LIST values edited here are the ones the form keeps.
     */
    private static void removeEmptyItemsFromLists(Object obj)
    {
        if (obj instanceof WorkOrderTemplateForm)
        {
            WorkOrderTemplateForm workOrderTemplateForm = (WorkOrderTemplateForm) obj;
            List<TaskFormParameter> paramList = workOrderTemplateForm.getWorkOrderParams();

            for (TaskFormParameter param : paramList)
            {
                if (Datatype.LIST.toString().equals(param.getType()))
                {
                    trimListParameter(param);
                }
            }
        }
    }

    private static void trimListParameter(TaskFormParameter param)
    {
        // The value of a LIST-typed parameter is assumed to be a List; any other type fails this
        // cast at run time.
        List<Object> list = (List<Object>) param.getParamValue();

        // When nothing is blank the original list object is kept; a new list is built only when
        // items must be dropped.
        if(thereAreNoEmptyItems(list))
            return;

        List<Object> trimmedList = new ArrayList<>();

        for(Object l : list)
        {
            // Null items and items blank after trimming are dropped, for example ["a", " ", null,
            // "b"] becomes ["a", "b"]; kept items are not themselves trimmed.
            if(l != null && !l.toString().trim().isEmpty())
            {
                trimmedList.add(l);
            }
        }

        param.setParamValue(trimmedList);
    }

    public static boolean validateMaxLengthSet(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {
        boolean result = true;

        if (request.getQueryString().equals("method=selectTemplate") || request.getQueryString().contains("method=selectTaskInstance"))
        {
            return result;
        }

        List<TaskFormParameter> paramList = WebValidator.setupFormLists(obj, request);

        if (paramList==null)
        {
            return result;
        }

        // The limit comes from the "maxlength" var in the validator configuration; a missing or
        // non-numeric var makes parseInt throw NumberFormatException.
        int max = Integer.parseInt(field.getVarValue("maxlength"));

        for (TaskFormParameter formParameter : paramList)
        {
            // Every parameter with a value is checked, required or not, and all that exceed the
            // limit get their own message.
            if(formParameter.getParamValue() != null)
            {
                // Length is measured after trimming, so with max 10 the value "  hello world  "
                // trims to 11 characters and fails; a List value is measured through its toString
                // text.
                if(formParameter.getParamValue().toString().trim().length() > max)
                {
                    // The false argument makes Struts use the text as a literal message rather
                    // than as a resource key.
                    msgs.add(field.getKey(), new ActionMessage(formParameter.getLabel() + " cannot be greater than " + max + " characters.",false));
                    logger.warn("Adding error message:" + formParameter.getLabel() + " cannot be greater than " + max + " characters.");
                    result = false;
                }
            }
        }

        return result;
    }

    public static boolean validateStringArray(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {
        if(request.getQueryString().equals(RESOURCE_CREATE_METHOD) || request.getQueryString().equals(RESOURCE_UPDATE_METHOD))
        {
            logger.debug("Validating the String Array lenth");

            ResourceForm form = (ResourceForm) obj;
            // At least one resource group must be selected; an empty array fails with the message
            // configured for this field.
            String[] strArrGroups = form.getResourceGroupIds();

            if(strArrGroups.length == 0)
            {
                logger.warn("Validation is  failed for the field-->" + field.getKey());
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
        }

        return true;
    }

    public static boolean validateConnectionType(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {
        if (request.getQueryString().equals(RESOURCE_CREATE_METHOD) || request.getQueryString().equals(RESOURCE_UPDATE_METHOD))
        {
            try
            {
                ResourceForm form = (ResourceForm) obj;

                ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
                // The form holds the resource type id as a string; only FinderException is caught
                // below, so a parse failure of this id propagates to the caller.
                ResourceType resourceType = resourceManager.getResourceType(Long.parseLong(form.getResourceTypeId()));
                // The connection string is trimmed before checking against the type's connection
                // format, so surrounding spaces do not cause failure.
                boolean typeStatus = ResourceConnectionTypeValidator.validateConnectionString(form.getConnectionString().trim(), resourceType.getConnectionType());

                if (typeStatus)
                {
                    return true;
                }
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
            catch (FinderException e)
            {
                // Unlike the heartbeat rules, an unknown resource type fails this rule.
                logger.warn("while validating Connection Type-->", e);
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
        }
        return true;
    }

    public static boolean validateHeartbeatConnectionTypeRequired(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {

        if (request.getQueryString().equals(RESOURCE_CREATE_METHOD) || request.getQueryString().equals(RESOURCE_UPDATE_METHOD))
        {
            try
            {
                ResourceForm form = (ResourceForm) obj;

                ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
                ResourceType resourceType = resourceManager.getResourceType(Long.parseLong(form.getResourceTypeId()));
                ResourceConnectionType heartBeatConnectionType = resourceType.getHeartbeatConnectionType();

                // A heartbeat connection string is needed only when the resource type defines a
                // heartbeat connection type; then null, empty or all-space input fails.
                if (heartBeatConnectionType == null || (form.getHeartBeatConnectionString() != null && !form.getHeartBeatConnectionString().trim().equals("")) )
                {
                    return true;
                }
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
            catch (FinderException e)
            {
                logger.warn("while validating  HeartbeatConnectionString -->", e);
                // An unknown resource type lets this rule pass with no message.
                return true;
            }
        }
        return true;

    }

    public static boolean validateHeartbeatConnectionTypeFormat(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {

        if (request.getQueryString().equals(RESOURCE_CREATE_METHOD) || request.getQueryString().equals(RESOURCE_UPDATE_METHOD))
        {
            try
            {
                ResourceForm form = (ResourceForm) obj;
                ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
                ResourceType resourceType = resourceManager.getResourceType(Long.parseLong(form.getResourceTypeId()));
                ResourceConnectionType heartBeatConnectionType = resourceType.getHeartbeatConnectionType();

                // A null string is left to the required rule; a blank one still reaches the format
                // check, trimmed to empty.
                if (heartBeatConnectionType == null || form.getHeartBeatConnectionString() == null)
                {
                    return true;
                }

                // The format check uses the heartbeat connection type, not the main connection
                // type validated in validateConnectionType.
                boolean typeStatus = ResourceConnectionTypeValidator.validateConnectionString(form.getHeartBeatConnectionString().trim(), resourceType.getHeartbeatConnectionType());

                if (typeStatus)
                {
                    return true;
                }
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
            catch (FinderException e)
            {
                logger.warn("while validating  HeartbeatConnectionString -->", e);
                return true;
            }

        }
        return true;

    }

    public static boolean validateHeartbeatFrequencyRequired(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {

        if (request.getQueryString().equals(RESOURCE_CREATE_METHOD) || request.getQueryString().equals(RESOURCE_UPDATE_METHOD))
        {

            try
            {

                ResourceForm form = (ResourceForm) obj;
                ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
                ResourceType resourceType = resourceManager.getResourceType(Long.parseLong(form.getResourceTypeId()));
                ResourceConnectionType heartBeatConnectionType = resourceType.getHeartbeatConnectionType();

                // Same pattern as the heartbeat connection rule: frequency is required only when
                // the resource type has a heartbeat connection type.
                if (heartBeatConnectionType == null || (form.getHeartBeatFrequency() != null && !form.getHeartBeatFrequency().trim().equals("")) )
                {
                    return true;
                }
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
            catch (FinderException e)
            {
                logger.warn("while validating  Heartbeat Frequency -->", e);
                return true;
            }
        }
        return true;
    }

    public static boolean validateHeartbeatFrequencyRange(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)
    {

        if (request.getQueryString().equals(RESOURCE_CREATE_METHOD) || request.getQueryString().equals(RESOURCE_UPDATE_METHOD))
        {

            try
            {

                ResourceForm form = (ResourceForm) obj;

                ResourceManagement resourceManager = ServiceRegistry.getDefault().lookup(ResourceManagement.class);
                ResourceType resourceType = resourceManager.getResourceType(Long.parseLong(form.getResourceTypeId()));
                ResourceConnectionType heartBeatConnectionType = resourceType.getHeartbeatConnectionType();

                if (heartBeatConnectionType == null)
                {
                    return true;
                }

                // A null frequency passes here and is left to validateHeartbeatFrequencyRequired.
                if (form.getHeartBeatFrequency() == null)
                {
                    return true;
                }

                try
                {
                    // The text is not trimmed before parsing, so " 5" and "abc" both throw and
                    // fail below, as does "2147483648", which overflows int.
                    int i = Integer.parseInt(form.getHeartBeatFrequency());
                    // Any parsed value of at least 1 passes; for example "0" and "-5" fail, "5"
                    // passes.
                    if(i >= 1 && i <= Integer.MAX_VALUE)
                    {
                        return true;
                    }
                    msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                    return false;
                }
                catch (NumberFormatException nfe)
                {
                    msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                    return false;
                }

            }
            catch (FinderException e)
            {
                logger.warn("while validating  Heartbeat Frequency -->", e);
                return true;
            }

        }
        return true;

    }

    /**
     * Validates the WorkOrder Search Form
     * @param obj bean for validation
     * @param action valiator action
     * @param field validator field
     * @param msgs the list of messages generated by earlier validations
     * @param validator the Validator being used to perform validations
     * @param request the current servlet request
     * @return true if all restrictions are valid for the given parameters. Otherwise false will be returned
     */
    public static boolean validateSearchForm(Object obj, ValidatorAction action, Field field, ActionMessages msgs, Validator validator, HttpServletRequest request)throws Exception
    {
        boolean isValid = true;
        // Every request except the exact search query string passes without checks.
        if (!request.getQueryString().equals(WORKORDER_SEARCH_METHOD)) 
        	    return isValid;
        
        SearchForm searchForm = (SearchForm)obj;
        Map<String, Object> searchData = searchForm.getSearchData();

        // Which inputs are checked, and their types, come from the search page configuration, not
        // from the form class.
        Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
        Iterator<com.sysavio.workflow.web.page.Field> itr = page.getFields().iterator();
        while (itr.hasNext())
        {
            com.sysavio.workflow.web.page.Field searchField = itr.next();
            // The configured name is also the key into the form's searchData map.
            String paramName = searchField.getAttribute("name");
            String paramType = searchField.getAttribute("paramType");
            String dataType = searchField.getAttribute("dataType");
            String label = searchField.getAttribute("label");

            // if we are using "value" for the paramType then we have 
            //      a single value and thus we want to validate this field on its own
            if (paramType.equals("value"))
            {
                // The call is evaluated before "&& isValid", so every field is checked and adds
                // its messages even after an earlier failure.
                isValid = validateSearchField(paramName, dataType, searchData.get(paramName), field, label, msgs) && isValid;
            }
            // if we are using "range" for the paramType then we 
            //      will have two values of the same type
            else if (paramType.equals("range"))
            {
                // A range arrives as a String array with the lower bound at index 0 and the upper
                // at index 1; an absent range is skipped entirely.
                String[] value = (String[])searchData.get(paramName);
                if (value != null)
                {
                    boolean isFirstValid = validateSearchField(paramName, dataType, value[0], field, label, msgs);
                    
                    boolean isSecondValid = validateSearchField(paramName, dataType, value[1], field, label, msgs);

                    // lastly validate the range
                    boolean isRangeValid = isValidRange(value[0], value[1], dataType, field, label, msgs );

                    // All three checks run before combining, so a numeric bound that will not
                    // parse gets a field message and also a range message.
                    isValid = isValid && isFirstValid && isSecondValid && isRangeValid;
                }
            }
        }

        return isValid;
    }

    /**
     * Validates the values passed in via the WorkOrder Search Form
     * @param paramName to validate
     * @param dataType of the field to validate
     * @param value of the field to validate
     * @param field validator field
     * @param label the field label
     * @param msgs the list of messages generated by earlier validations
     * @return true if all restrictions are valid for the given parameters. Otherwise false will be returned
     */
    private static boolean validateSearchField(String paramName, String dataType, Object value, Field field, String label, ActionMessages msgs)
    {
        boolean isValid = true;
        // The label is treated as a bundle key; when it has no entry, the raw label text is used
        // in messages.
        String name = getProperty(label);
        if (name == null)
        {
            name = label;
        }
        // first validate the the field against the type
        if (dataType != null && !dataType.equals(""))
        {
            // Blank values pass, so search criteria are optional; only non-blank input is
            // type-checked.
            if (value == null || value.toString().trim().equals(""))
            {
                // empty values are not validated
                value = "";
            }
            else
            {
                // if we have a string, validate for restricted characters
                if (dataType.equalsIgnoreCase(SearchType.STRING.name()))
                {
                    String valueStr = value.toString();
                    for (char restrictedChar : RESTRICTED_CHARS_IN_STRING_DATATYPE)
                    {
                        // The loop stops at the first restricted character found, so a value
                        // yields at most one such message.
                        if (valueStr.indexOf(restrictedChar) > -1)
                        {
                            msgs.add(field.getKey(), new ActionMessage(name + " contains restricted character: " + restrictedChar,false));
                            logger.warn("Adding error message:" + name + " contains restricted character: " + restrictedChar);
                            isValid = false;
                            break;
                        }
                    }
                }
                // if we have a numeric value, validate it is a value
                else if (dataType.equalsIgnoreCase(SearchType.NUMERIC.toString()))
                {
                    try
                    {
                        // Parsed as double, so decimals are accepted; for example "-3" fails the
                        // range test, "12.5" passes and "abc" falls to the catch below.
                        double num = Double.parseDouble(value.toString());
                        if (num < 0 || num > 999999999999999999.99)
                        {
                            msgs.add(field.getKey(), new ActionMessage(name + " must be between 1 and 999999999999999999.",false));
                            logger.warn("Adding error message:" + name + " must be between 1 and 999999999999999999.");
                            isValid = false;
                        }
                    }
                    catch (NumberFormatException ex)
                    {
                        msgs.add(field.getKey(), new ActionMessage(name + " must be a valid integer.",false));
                        logger.warn("Adding error message:" + name + " must be a valid integer." );
                        isValid = false;
                    }
                }
                // if we have a date, validate it is a date
                else if (dataType.equalsIgnoreCase(SearchType.DATE.toString()))
                {
                    // isValid is still true at this point, so assigning the date result directly
                    // loses no earlier failure; data types other than STRING, NUMERIC or DATE pass
                    // unchecked.
                    isValid = isValidDate(value.toString());
                    if (!isValid)
                    {
                        msgs.add(field.getKey(), new ActionMessage(name + " should be a valid date in the correct format(" + DATE_FORMAT + ").",false));
                        logger.warn("Adding error message:" + name + " should be a valid date in the correct format(" + DATE_FORMAT + ").");
                    }
                }
            }
        }
        else
        {
            // A configured field with no dataType always fails, even when its value is empty.
            msgs.add(field.getKey(), new ActionMessage(name + " does not have a datatype associated with it.",false));
            logger.warn("Adding error message:" + name + " does not have a datatype associated with it.");
            isValid = false;
        }

        return isValid;
    }
    
    /**
     * Gets a value from a property file
     * @param key corresponding to a value in the property file
     * @return value for applicable key
     */
    private static String getProperty(String key)
    {
        try
        {
            // Both a missing bundle and a missing key throw MissingResourceException, and a null
            // key throws too; all of these are caught so the caller gets null.
            ResourceBundle bundle = ResourceBundle.getBundle(MESSAGE_RESOURCES_BUNDLE);
            return bundle.getString(key);
        }
        catch (Exception e)
        {
            logger.debug("Failed to get key: " + key + " from bundle: " + MESSAGE_RESOURCES_BUNDLE);
        }
        return null;
    }

    /**
     * params and paramNames are parallel lists, paired by index, as built in
     * validateWorkorderParams.
     */
    private static boolean validateRequiredSet(List<?> params, List<String> paramNames, Field field, ActionMessages msgs, Object obj)
    {
        logger.debug("list of paramnNmes: " + paramNames);
        logger.debug("list of params: " + params);
        boolean noErrors = true;
        for (int i = 0; i < paramNames.size(); i++)
        {
            // instanceof is false for null, so a null value takes the string branch and fails as
            // blank.
            if (params.get(i) instanceof List)
            {
                List<?> list = (List<?>) params.get(i);
                // A list parameter needs at least one item and no null or blank items; for example
                // ["a", ""] fails even though one item is filled.
                if (list == null || list.size() <= 0 || !thereAreNoEmptyItems(list))
                {
                    msgs.add(field.getKey(), new ActionMessage(paramNames.get(i) + " is required.",false));
                    logger.warn("Adding error message:" + paramNames.get(i) + " is required.");
                    noErrors = false;
                }
            }
            else
            {
                String param = params.get(i) == null ? null : params.get(i).toString();
                if (param == null || param.trim().equals(""))
                {
                    msgs.add(field.getKey(), new ActionMessage(paramNames.get(i) + " is required.",false));
                    logger.warn("Adding error message:" + paramNames.get(i) + " is required.");
                    noErrors = false;
                }
                else if (obj instanceof TaskForm)
                {
                    TaskForm taskForm = (TaskForm) obj;
                    // With several tasks selected, a filled required value is still rejected
                    // unless its apply-to-all flag, looked up by label, is "true", ignoring case.
                    if (taskForm.getMultipleSelected())
                    {
                        String applyToAll = taskForm.getApplyToAll(paramNames.get(i));
                        if (applyToAll == null || !applyToAll.equalsIgnoreCase("true"))
                        {
                            msgs.add(field.getKey(), new ActionMessage(paramNames.get(i) + " is required.",false));
                            logger.warn("Adding error message:" + paramNames.get(i) + " is required.");
                            noErrors = false;
                        }
                        else
                        {
                            logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                        }
                    }
                    else
                    {
                        logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                    }
                }
                else
                {
                    logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                }
            }
        }
        return noErrors;
    }

    /**
     * Returns true for an empty list and false at the first null or blank item; for example ["x",
     * "  "] returns false.
     */
    private static boolean thereAreNoEmptyItems(List<?> list)
    {
            for (int j = 0; j < list.size(); j++)
            {
                Object listItem = list.get(j);
                if(listItem == null || listItem.toString().trim().isEmpty())
                    return false;
            }
        return true;
    }

    private static boolean validateDataTypeSet(Field field, ActionMessages msgs, List<TaskFormParameter> paramList)
    {
        boolean noErrors = true;
        for (int i = 0; i < paramList.size(); i++)
        {
            // validateField is evaluated first so every parameter is checked and messages for all
            // of them are collected.
            noErrors = validateField(paramList.get(i), field, msgs) && noErrors;
        }
        return noErrors;
    }

    private static List<TaskFormParameter> setupFormLists(Object obj, HttpServletRequest request)
    {
        List<TaskFormParameter> paramList = null;
        // URIs are matched exactly, including the "/workflow" context path; any other URI returns
        // null, which callers treat as nothing to validate.
        if (request.getRequestURI().equals("/workflow/wfsprocess.do"))
        {
            WorkOrderTemplateForm form = (WorkOrderTemplateForm) obj;
            // The submitted parameters are stored back with setWorkOrderParams, which is where
            // removeEmptyItemsFromLists later reads and trims them.
            paramList = form.getAllSubmitedParameters();
            form.setTemplateName(form.getTemplateName());
            form.setPriority(form.getPriority());
            form.setWorkOrderParams(paramList);
        }
        else if (request.getRequestURI().equals("/workflow/wfstask.do"))
        {
            TaskForm form = (TaskForm) obj;
            String[] tasks = form.getTask();

            // A single task id resolves to its active instance, which is stored on the form; an
            // invalid instance leaves paramList null, so validation passes.
            if (tasks.length == 1)
            {
                TaskIdentifier id = new TaskIdentifier(tasks[0]);
                try
                {
                    TaskInstance task = ProcessHelper.getActiveTaskInstance(id);
                    form.setTaskInstance(task);
                    paramList = ProcessHelper.getTaskFormParameters(task, form.getValues());
                }
                catch (InvalidTaskInstanceException e)
                {
                    // have no parameters to display
                }
            }
            else
            {
                // Several tasks mark the form as a multiple selection, which changes the required
                // rule in validateRequiredSet.
                form.setMultipleSelected(true);
                Collection<TaskIdentifier> ids = form.getTaskIdentifiers();

                List<TaskInstance> list = ProcessHelper.getActiveTaskInstances(ids);
                form.setTaskInstances(list);

                if (!list.isEmpty())
                {
                    // Parameters come only from the first active instance, so all selected tasks
                    // are validated against that one task's parameter definitions; no active
                    // instances yields null.
                    paramList = ProcessHelper.getTaskFormParameters(list.get(0), form.getValues());
                }
            }
        }
        return paramList;
    }

    private static boolean validateField(TaskFormParameter param, Field field, ActionMessages msgs)
    {
        boolean isValid = true;

        // first check, is this parameter writable?
        if (!param.isWritable)
        {
            // don't validate parameters that are not writeable
            return isValid;
        }

        // A parameter with no type always fails, whatever its value.
        if (param.getType() != null && (!param.getType().equals("")))
        {
            // Only the exact empty string is skipped; an all-space value is not, so "  " on an INT
            // parameter fails the integer parse.
            if (param.getParamValue() == null || (param.getParamValue().toString().equals("")))
            {
                return isValid;
            }
            else
            {
                if (param.getType().equalsIgnoreCase(Datatype.INT.toString()))
                {
                    try
                    {
                        // The parsed number is discarded; only parse success matters, so "12"
                        // passes while "12.0" and values outside int range fail.
                        Integer.parseInt(param.getParamValue().toString());
                    }
                    catch (NumberFormatException ex)
                    {
                        msgs.add(field.getKey(), new ActionMessage(param.getLabel() + " must be a valid integer.",false));
                        logger.warn("Adding error message:" + param.getLabel() + " must be a valid integer." );
                        isValid = false;
                    }
                }
                else if (param.getType().equalsIgnoreCase(Datatype.BOOLEAN.toString()))
                {
                    // Exact lowercase match: "true" and "false" pass, while "TRUE" or "yes" fail.
                    if (!(param.getParamValue().toString().equals("true") || param.getParamValue().toString().equals("false")))
                    {
                        msgs.add(field.getKey(), new ActionMessage(param.getLabel() + " must be true or false.",false));
                        logger.warn("Adding error message:" + param.getLabel() + " must be true or false.");
                        isValid = false;
                    }
                }
                else if (param.getType().equalsIgnoreCase(Datatype.DATE.toString()))
                {
                    // Dates must match DATE_FORMAT strictly; LIST and other types not named here
                    // pass without a format check.
                    if (!isValidDate(param.getParamValue().toString()))
                    {
                        msgs.add(field.getKey(), new ActionMessage(param.getLabel() + " should be a valid date in the correct format(" + DATE_FORMAT + ").",false));
                        logger.warn("Adding error message:" + param.getLabel() + " should be a valid date in the correct format(" + DATE_FORMAT + ").");
                        isValid = false;
                    }
                }
                else if (param.getType().equalsIgnoreCase(Datatype.DURATION.toString()))
                {
                    if (!isValidDuration(param.getParamValue().toString()))
                    {
                        // The message quotes the configured pattern so the user sees the format
                        // expected.
                        msgs.add(field.getKey(), new ActionMessage(param.getLabel() + " is not in the correct format(" + durationFormat + ").",false));
                        logger.warn("Adding error message:" + param.getLabel() + " is not in the correct format(" + durationFormat + ").");
                        isValid = false;
                    }
                }
            }
        }
        else
        {
            msgs.add(field.getKey(), new ActionMessage(param.getLabel() + " does not have a datatype associated with it.",false));
            logger.warn("Adding error message:" + param.getLabel() + " does not have a datatype associated with it.");
            isValid = false;
        }
        return isValid;
    }

    private static boolean isValidDuration(String duration)
    {
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over; only
        // ParseException is caught here.
        SimpleDateFormat format = new SimpleDateFormat(durationFormat);
        format.setLenient(false);
        try
        {
            format.parse(duration);
            return true;
        }
        catch (ParseException e)
        {
            return false;
        }
    }

    /**
     * Checks if a String is valid Date
     * @param value to check
     * @return true if the String is valid date. Otherwise false will be returned
     */
    private static boolean isValidDate(String value)
    {
        try
        {
            // A new SimpleDateFormat is built on each call because that class is not thread-safe
            // and this method is shared across requests.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // Without setLenient(false), a day such as 30 in February would roll over into March
            // and be accepted.
            df.setLenient(false);
            df.parse(value);
        }
        catch (ParseException e)
        {
            return false;
        }
        catch (IllegalArgumentException e)
        {
            // Also caught so that an IllegalArgumentException during formatting or parsing counts
            // as an invalid date, not an error.
            return false;
        }
        return true;
    }
 
    /**
     * validates the range for the two search values
     * > assumes each individual value is validated before being passed in
     * @param val1 first value to check
     * @param val2 second value to check
     * @param dataType of the values to check
     * @param field validator field
     * @param label corresponding to a value in the property file for the error message if validation fails
     * @param msgs the list of messages generated by earlier validations
     * @return all restrictions are valid. Otherwise false will be returned
     */
    private static boolean isValidRange(String val1, String val2, String dataType, Field field, String label, ActionMessages msgs )
    {
        // Label resolution matches validateSearchField, so range messages name the field the same
        // way.
        String name = getProperty(label);
        if (name == null)
        {
            name = label;
        }
        // A blank bound leaves the range open on that side, so there is nothing to compare. A date
        // bound that does not parse returns false here without adding a message. A numeric bound
        // that fails to parse does add a message.
        if (val1 == null || val1.trim().equals("") || val2 == null || val2.trim().equals(""))
        {
            return true;
        }
        if (dataType.equalsIgnoreCase(SearchType.DATE.toString()))
        {
            try
            {
                // Each bound is parsed strictly with the same pattern that validateSearchField
                // used to check it.
                SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                df.setLenient(false);
                Date date1 = df.parse(val1);
                Date date2 = df.parse(val2);
                // the first date shouldn't be after the second, if it is it isn't valid
                if (date1.after(date2))
                {
                    msgs.add(field.getKey(), new ActionMessage(name + " range is not valid.",false));
                    logger.warn("Adding error message:" + name + " range is not valid." );
                    return false;
                }
            }
            catch (Exception e)
            {
                return false;
            }
        }
        else if (dataType.equalsIgnoreCase(SearchType.NUMERIC.toString()))
        {
            try
            {
                // Strict comparison: a range of 5 to 5 passes, while 10 to 5 fails with a range
                // message.
                double num1 = Double.parseDouble(val1.toString());
                double num2 = Double.parseDouble(val2.toString());
                // the first value shouldn't be greater than the second, if it is it isn't valid
                if (num1 > num2)
                {
                    msgs.add(field.getKey(), new ActionMessage(name + " range is not valid.",false));
                    logger.warn("Adding error message:" + name + " range is not valid." );
                    return false;
                }
            }
            catch (Exception e)
            {
                msgs.add(field.getKey(), new ActionMessage(name + " range is not valid.",false));
                logger.warn("Adding error message:" + name + " range is not valid." );
                return false;
            }
        }
        return true;
    }

    /**
     * Gets the durations format in the property file
     * @return the setting as a String
     * @throws RuntimeException if there are issues being read from the Properties file
     */
    private static String getDurationFormat()
    {
        ApplicationProperties properties = null;
        try
        {
            // Called from the static initializer of durationFormat, so these RuntimeExceptions
            // surface as ExceptionInInitializerError and the class cannot load.
            properties = ApplicationProperties.getInstance();

        }
        catch (InvalidPropertiesFormatException e)
        {
            throw new RuntimeException("Duration property not specified properly in the Application.properties file.", e);
        }
        catch (IOException e)
        {
            throw new RuntimeException("Could not read from the Application.properties file.", e);
        }

        // The "Duration.Format" value becomes the SimpleDateFormat pattern used by isValidDuration
        // and shown in its message.
        String format = properties.getProperty("Duration.Format");
        return format;
    }
}
