package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.resourcemanager.FinderException;
import com.sysavio.workflow.resourcemanager.ResourceManagement;
import com.sysavio.workflow.resourcemanager.ResourceManager;
import com.sysavio.workflow.resourcemanager.entities.ResourceConnectionType;
import com.sysavio.workflow.resourcemanager.entities.ResourceType;
import com.sysavio.workflow.resourcemanager.util.ResourceConnectionTypeValidator;
import com.sysavio.workflow.util.ApplicationProperties;
import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.formbeans.ResourceForm;
import com.sysavio.workflow.web.formbeans.SearchForm;
import com.sysavio.workflow.web.formbeans.TaskForm;
import com.sysavio.workflow.web.formbeans.WorkOrderTemplateForm;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.page.PageConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.Resources;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Task;

/**
 * Holds static checks that Struts Validator calls by name, so each public method keeps the (bean,
 * ValidatorAction, Field, ActionMessages, Validator, HttpServletRequest) signature. Several forms
 * share these rules, so most methods first compare the request query string and return true for
 * any other action. A false result always goes with at least one message in errors, except where
 * noted.
 */
public class WebValidator {
    
    /** Common variable(s): */
    private static final String MESSAGE_RESOURCES_FILE = "./WorkFlowMessageResources.properties";
    private static final String DATE_FORMAT = "yyyy-MM-dd"; // default date format
    private static final String RESOURCE_CREATE_METHOD = "method=createResource";
    private static final String RESOURCE_UPDATE_METHOD = "method=updateResource";
    private static final String WORKORDER_SEARCH_METHOD = "method=getWorkOrdersBySearch";
    /**
     * Runs during class initialisation, before logger on the line below is assigned, so
     * getDurationFormat must not log. If it throws, the whole class fails to load and no rule here
     * can run.
     */
    private static final String durationFormat = getDurationFormat();
    /**
     * Filled on first use by getProperty and then reused; it holds the search labels shown in
     * search error messages.
     */
    private static Properties PROPERTIES = null;
    private static final Logger logger = Logger.getLogger(WebValidator.class);
    
    /** 
     * Workorder Related validator(s):
     * <ul> 
     *  <li>validateWorkorderParams</li>
     *  <li>validateMaxLengthSet</li>
     * </ul>
     */
    
    /**
     * Validates if all the required fields in a ParameterForm are set.
     * @param bean
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean
     */
    @SuppressWarnings("unchecked")
    public static boolean validateWorkorderParams(Object bean,
            ValidatorAction va, Field field, ActionMessages errors, 
            Validator validator, HttpServletRequest request) {

        // Skip the select workflow and select task instance requests.
        if ((request.getQueryString().equals("method=selectTemplate")) 
                || request.getQueryString().contains("method=selectTaskInstance")) {
            // Template and task-instance selection requests carry no parameter values yet, so
            // nothing is checked for them.
            return true;
        }
        
        List<TaskFormParameter> paramList = setupFormLists(bean, request);
        
        if (paramList == null) {
            return true;
        }
        
        boolean isValid = true;
        
        // Check to make sure all required fields have values:
        List<String> paramNames = new ArrayList<String>();
        List<String> paramValues = new ArrayList<String>();
        for (TaskFormParameter formParameter: paramList) {
            // Only required parameters enter paramNames and paramValues, and both lists grow
            // together, so index i refers to the same parameter in each. A null value is kept as
            // null so validateRequiredSet reports it.
            if (formParameter.isRequired) {
                if (formParameter.getParamValue() != null) {
                    paramValues.add(formParameter.getParamValue().toString());
                } else {
                    paramValues.add(null);
                }
                paramNames.add(formParameter.getLabel());
                logger.debug("adding for check: " + formParameter.getLabel() + " with value " + formParameter.getParamValue());
            } else {                
                logger.debug("ignoring: " + formParameter.getLabel());
            }
        }
        
        // Perform validation(s):
        isValid = validateRequiredSet(paramValues, paramNames, field, errors, bean) && isValid;
        isValid = validateDataTypeSet(paramList, field, errors) && isValid;
        
        return isValid;
    }
    
    /**
     * This method validates every parameter added to WorkOrder by checking
     * it for the max length allowed. 
     * 
     * @param bean
     * @param va
     * @param field - the field attribute in form bean
     * @param errors - error collection to add messages
     * @param validator
     * @param request
     * @return boolean
     */
    public static boolean validateMaxLengthSet(Object bean,
            ValidatorAction va, Field field, ActionMessages errors, 
            Validator validator, HttpServletRequest request) {
                
        boolean isValid = true;
        
        // Skip the select workflow and select task instance requests.
        if ((request.getQueryString().equals("method=selectTemplate")) 
                || request.getQueryString().contains("method=selectTaskInstance")) {
            // Same skip as in validateWorkorderParams: selection requests carry no values to
            // measure.
            return isValid;
        }
        
        List<TaskFormParameter> paramList = setupFormLists(bean, request);
        
        if (paramList == null) {
            return isValid;
        }
        
        // The limit comes from the "maxlength" var on the validator field. A missing or
        // non-numeric var makes parseInt throw.
        int passedLength = Integer.parseInt(field.getVarValue("maxlength"));
        
        for (TaskFormParameter formParameter: paramList) {            

            // Null values are skipped, since presence is checked elsewhere. The length is measured
            // after trimming, so "  abc  " counts as 3 characters.
            if (formParameter.getParamValue() != null && 
                    formParameter.getParamValue().toString().trim().length() > passedLength) {
                errors.add(field.getKey(), new ActionMessage(
                        formParameter.getLabel() + " cannot be greater than "
                        + passedLength + " characters.", false));
                logger.warn("Adding error message:" + formParameter.getLabel() + " cannot be greater than " + passedLength + " characters.");
                isValid = false;
            }           
        }
        
        return isValid;
    }
    
    /**
     * Validates the String Array is empty.
     * @param obj
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean value <code>true</code> or <code>false</code>
     */
    public static boolean validateStringArray(Object obj, ValidatorAction va,
            Field field, ActionMessages errors, Validator validator,
            HttpServletRequest request) {
        
        /**
         * Checking Whether the is contool goes to Resource Create or 
         * Resource Update.
         */
        if ((request.getQueryString().equals(RESOURCE_CREATE_METHOD))
                || (request.getQueryString().equals(RESOURCE_UPDATE_METHOD))) {  

            logger.debug("Validating the String Array lenth");

            ResourceForm form = (ResourceForm) obj;
            String[] strArrGroups = form.getResourceGroupIds();  
            
            /**
             * If there is no groupId selected an error will be 
             * added for resourceGroup.
             */
            if (strArrGroups.length == 0){
                logger.warn("Validation is  failed for the field-->" +
                        field.getKey());
                errors.add(field.getKey(), Resources.getActionMessage(
                        request, va, field));
                
                return false;
            }
        }       
        return true;
    }
    
    /**
     * 
     * Method is to validate the connection  types of a resource.
     * @param obj
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean value <code>true</code> or <code>false</code>
     */
    public static boolean validateConnectionType(Object obj, ValidatorAction va,
            Field field, ActionMessages errors, Validator validator,
            HttpServletRequest request) {
        
        /**
         * Checking Whether the is contool goes to Resource Create or 
         * Resource Update.
         */
        if ((request.getQueryString().equals(RESOURCE_CREATE_METHOD))
                || (request.getQueryString().equals(RESOURCE_UPDATE_METHOD))) {  

            try {

                ResourceForm form = (ResourceForm) obj;

                ResourceManagement resourceManager = ResourceManager.getInstance();

                ResourceType resourceType = resourceManager.getResourceType(
                        Long.parseLong(form.getResourceTypeId()));

                boolean typeStatus = 
                    ResourceConnectionTypeValidator.validateConnectionString(
                            form.getConnectionString().trim(), 
                            resourceType.getConnectionType());

                if (typeStatus) {
                    return true;
                }         
              errors.add(field.getKey(), Resources.getActionMessage(
                      request, va, field));
              return false;  
                
            } catch (FinderException e) {

                logger.warn("while validating Connection Type-->", e);
                errors.add(field.getKey(), Resources.getActionMessage(
                        request, va, field));
                return false;
            }  
        }
        return true;     
    }
    
    /**
     * Method will validate the HeartBeat Connection Type field from <a 
     * href="#">form</a>.Whether resource type of the resource id selected in the
     * form has a connectionType which is not NULL .The fields in the form will be
     * validates in this level .This method will go for validation for create and
     * update resources.
     * 
     * @param obj
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean value <code>true</code> or <code>false</code>
     */
    public static boolean validateHeartbeatConnectionTypeRequired(Object obj, 
            ValidatorAction va, Field field, ActionMessages errors, 
            Validator validator, HttpServletRequest request) {
        
        /**
         * Checking Whether the is contool goes to Resource Create or 
         * Resource Update.
         */
        if ((request.getQueryString().equals(RESOURCE_CREATE_METHOD))
                || (request.getQueryString().equals(RESOURCE_UPDATE_METHOD))) {  
        
        try {
            
            ResourceForm form = (ResourceForm) obj;
            
            ResourceManagement resourceManager = ResourceManager.getInstance();
            
            ResourceType resourceType = resourceManager.getResourceType(
                Long.parseLong(form.getResourceTypeId()));
            
            ResourceConnectionType heartBeatConnectionType = 
                resourceType.getHeartbeatConnectionType();
            
            // The heartbeat string is required only when the selected resource type defines a
            // heartbeat connection type. A blank or whitespace-only value counts as missing.
            if (heartBeatConnectionType == null 
                    ||  (form.getHeartBeatConnectionString() != null 
                            && !form.getHeartBeatConnectionString().trim()
                                .equals(""))) {
                return true;
            }
            
            errors.add(field.getKey(), Resources.getActionMessage(
                    request, va, field));
            return false;
            
        } catch (FinderException e) {
            
            logger.warn("while validating  HeartbeatConnectionString -->", e);
            // If the resource type cannot be found, this check passes and leaves the error to
            // other rules.
            return true;
        }   
      }
      
        return true;
    }

    
    /**
     * Method will validate the HeartBeat Connection Type field of the 
     * <a href="#">form</a> against the regular expression which is used 
     *  for the type of connection.The fields in the form will be validates in 
     * this level .This method will go for validation for create and update 
     * resources.
     * 
     * @param obj
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean value <code>true</code> or <code>false</code>
     */
    public static boolean validateHeartbeatConnectionTypeFormat(Object obj, 
            ValidatorAction va, Field field, ActionMessages errors,
            Validator validator, HttpServletRequest request) {
        
        /*
         * Checking Whether the is contool goes to Resource Create or 
         * Resource Update.
         */
        if ((request.getQueryString().equals(RESOURCE_CREATE_METHOD))
               || (request.getQueryString().equals(RESOURCE_UPDATE_METHOD))) {  

           try {

               ResourceForm form = (ResourceForm) obj;

               ResourceManagement resourceManager = ResourceManager.getInstance();

               ResourceType resourceType = resourceManager.getResourceType(
                       Long.parseLong(form.getResourceTypeId()));

               ResourceConnectionType heartBeatConnectionType = 
                   resourceType.getHeartbeatConnectionType();
 
           // Presence is left to validateHeartbeatConnectionTypeRequired. Only null is skipped
           // here, so an empty string still goes through the format check.
           if (heartBeatConnectionType == null  
                   ||  form.getHeartBeatConnectionString() == null) {
               return true;
           } 
           boolean typeStatus = 
               ResourceConnectionTypeValidator.validateConnectionString(
                       form.getHeartBeatConnectionString().trim(), 
                       resourceType.getHeartbeatConnectionType());   
   
           if (typeStatus) {
               return true;
           }         
         errors.add(field.getKey(), Resources.getActionMessage(
                 request, va, field));
         return false; 

       } catch (FinderException e) {

           logger.warn("while validating  HeartbeatConnectionString -->", e);
           return true;
       }    
      }
      
        return true;
    }
    
    /**
     * Method will validate the HeartBeat Frequency field of the 
     * <a href="#">form</a>.Whether resource type of the resource id selected 
     * in the form has a connectionType which is not NULL .
     * The fields in the form will be validates in this level .This method 
     * will go for validation for create and update resources.
     * 
     * @param obj
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean value <code>true</code> or <code>false</code>
     */
    public static boolean validateHeartbeatFrequencyRequired(Object obj, 
            ValidatorAction va, Field field, ActionMessages errors, 
            Validator validator, HttpServletRequest request) {
       
        
        /**
         * Checking Whether the is contool goes to Resource Create or 
         * Resource Update.
         */
        if ((request.getQueryString().equals(RESOURCE_CREATE_METHOD))
                || (request.getQueryString().equals(RESOURCE_UPDATE_METHOD))) {  
       
        try {
            
            ResourceForm form = (ResourceForm) obj;
            
            ResourceManagement resourceManager = ResourceManager.getInstance();
            
            ResourceType resourceType = resourceManager.getResourceType(
                    Long.parseLong(form.getResourceTypeId()));
            
            ResourceConnectionType heartBeatConnectionType = 
                resourceType.getHeartbeatConnectionType();
            
            // As with the heartbeat connection string, frequency is required only when the
            // resource type defines a heartbeat connection type.
            if (heartBeatConnectionType == null 
                    ||  (form.getHeartBeatFrequency() != null
                            && !form.getHeartBeatFrequency().trim().equals(""))) {
                return true;
            }
            
            errors.add(field.getKey(), Resources.getActionMessage(
                    request, va, field));
            return false;
            
        } catch (FinderException e) {
            
            logger.warn("while validating  Heartbeat Frequency -->", e);
            return true;
        } 
        }
        
        return true;
    }
    
    /**
     * Validates whether the HeartBeat Frequency field value between the valid 
     * range.
     * @param obj
     * @param va
     * @param field
     * @param errors
     * @param validator
     * @param request
     * @return boolean value <code>true</code> or <code>false</code>
     */
    public static boolean validateHeartbeatFrequencyRange(Object obj, 
            ValidatorAction va, Field field, ActionMessages errors, 
            Validator validator, HttpServletRequest request) {
       
        
        /**
         * Checking Whether the is contool goes to Resource Create or 
         * Resource Update.
         */
        if ((request.getQueryString().equals(RESOURCE_CREATE_METHOD))
                || (request.getQueryString().equals(RESOURCE_UPDATE_METHOD))) {  
       
        try {
            
            ResourceForm form = (ResourceForm) obj;
            
            ResourceManagement resourceManager = ResourceManager.getInstance();
            
            ResourceType resourceType = resourceManager.getResourceType(
                    Long.parseLong(form.getResourceTypeId()));
            
            ResourceConnectionType heartBeatConnectionType = 
                resourceType.getHeartbeatConnectionType();
            
            if (heartBeatConnectionType == null 
                    ||  form.getHeartBeatFrequency() == null) {
                return true;
            }
            int i = 0;
            
            try {
            
            // The value is not trimmed, so " 5" fails here. Values outside the int range also fail
            // to parse and get the same message.
            i = Integer.parseInt(form.getHeartBeatFrequency());
            
            } catch(NumberFormatException nfe) {
                errors.add(field.getKey(), Resources.getActionMessage(
                        request, va, field));
                return false;
            }
            
            // Zero and negative frequencies are rejected; for example, 0 and -5 both fail.
            if ((i < 1 ||  i > Integer.MAX_VALUE)) {
                errors.add(field.getKey(), Resources.getActionMessage(
                        request, va, field));
                return false;
            }          
            return true;

        } catch (FinderException e) {

            logger.warn("while validating  Heartbeat Frequency -->", e);
            return true;
        }   
        }
        return true;
    }
    
    /*  formbean.validateSearchForm to check whether the data types are valid,
     *  if they are mandatory. For ranges, check range.
     */
    public static boolean validateSearchForm(Object bean,
            ValidatorAction va, Field field, ActionMessages errors, 
            Validator validator, HttpServletRequest request) throws Exception {

        boolean isValid = true;
        
        if (!request.getQueryString().equals(WORKORDER_SEARCH_METHOD)) {
            return isValid;
        }
        
        SearchForm searchForm = (SearchForm) bean;
        
        HashMap<String, Object> searchData = searchForm.getSearchData();        
        
        // Field names, types and labels come from the configured workorder search page, not from
        // the submitted form.
        Page page = PageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE);
        
        // Examine workorder search page fields:
        for (com.sysavio.workflow.web.page.Field searchField: page.getFields()) {
            String paramName = searchField.getAttribute("name");
            String paramType = searchField.getAttribute("paramType");
            String dataType = searchField.getAttribute("dataType");
            String label = searchField.getAttribute("label");
            
            if (paramType.equals("value")) {                
                // Short-circuits: once isValid is false, later "value" fields are not checked, so
                // at most one value-field failure is reported. Fields with another paramType are
                // skipped entirely.
                isValid = isValid && validateSearchField(paramName, dataType, 
                        searchData.get(paramName), field, label, errors);                
            }
            // If it is a range param type:
            else if (paramType.equals("range")) {
                // A range field's search data must be a String array holding the lower bound at
                // index 0 and the upper bound at index 1. All three checks run before they are
                // combined, so each bound and the ordering report their own messages.
                String[] value = (String[])searchData.get(paramName);                
                boolean isFirstValid = validateSearchField(paramName, dataType, 
                        value[0], field, label, errors);                
                boolean isSecondValid = validateSearchField(paramName, dataType, 
                        value[1], field, label, errors);                
                boolean isRangeValid = isValidRange(value[0], value[1], dataType, field, label, errors);
                
                isValid = isValid && isFirstValid && isSecondValid && isRangeValid;
            }
        }        
        
        return isValid;
    }

    /**
     * Validates the value of a search field against its data type.
     * An empty value is not checked.
     * 
     * @param paramName
     * @param dataType
     * @param val
     * @param field
     * @param label
     * @param errors
     * @return <code>false</code> if an error was found
     */
    private static boolean validateSearchField(String paramName, String dataType,
            Object val, Field field, String label, ActionMessages errors) {
        boolean isValid = true;

        // If type is not specified or none:
        if (dataType == null || dataType.equals("")) {            
            errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                    + " does not have a datatype associated with it.", false)); 
            logger.warn("Adding error message:" + getProperty(label) + " does not have a datatype associated with it.");
            isValid = false;
        } 
        // Check if not specified (will not perform any checks):
        else if (val == null || val.toString().trim().equals("")) {
            // An empty or whitespace-only search value skips the type checks and passes.
            val = "";
        }
        // Validate the value against the data type: 
        else {
            
            // If type is numeric:
            if (dataType.equalsIgnoreCase(SearchType.NUMERIC.toString())) {
                try {
                    // Parsed as double, so values such as 1.5 or 1e3 pass; only text that is not a
                    // number reaches the catch.
                    double num = Double.parseDouble(val.toString());                    
                    if (num < 1 || num > 999999999999999999.0) {
                        errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                                + " must be between 1 and 999999999999999999.", false));
                        logger.warn("Adding error message:" + getProperty(label) + " must be between 1 and 999999999999999999.");
                        isValid = false;
                    }
                } catch (NumberFormatException ex) {
                    errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                            + " must be a valid integer.", false));
                    logger.warn("Adding error message:" + getProperty(label) + " must be a valid integer.");
                    isValid = false;
                }
            }
            // If type is date:
            else if (dataType.equalsIgnoreCase(SearchType.DATE.toString())) {
                // Data types other than numeric and date are not checked here and always pass.
                if (!isValidDate(val.toString())) {
                    errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                            + " should be a valid date in the correct format(" + DATE_FORMAT + ").", false));
                    logger.warn("Adding error message:" + getProperty(label) + " should be a valid date in the correct format(" + DATE_FORMAT + ").");
                    isValid = false;
                }
            }
            
        }

        return isValid;
    }
    
    /**
     * Loaded once, on first call. A label with no entry returns null, which shows up in the
     * message as the text "null".
     */
    private static synchronized String getProperty(String key) {
        if (PROPERTIES == null) {
            try {
                    PROPERTIES = new Properties();
                    InputStream in = WebValidator.class.getClassLoader().
                           getResourceAsStream(MESSAGE_RESOURCES_FILE);
                    try {
                        PROPERTIES.load(in);
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
            } catch (FileNotFoundException e) {
                    logger.error("Could not find properties file " + MESSAGE_RESOURCES_FILE, e);
            } catch (IOException e) {
                    logger.error("Error reading from " + MESSAGE_RESOURCES_FILE, e);
            }                    
    }
        return PROPERTIES.getProperty(key);
    }

    /**
     * Checks users input - adds an error message if param is required
     * but was not provided with a value.
     * @param params
     * @param paramNames
     * @param field
     * @param errors
     * @param bean
     */
    private static boolean validateRequiredSet(List<String> params, List<String> paramNames, 
            Field field, ActionMessages errors, Object bean) {
        
        logger.debug("list of paramnNmes: " + paramNames);
        logger.debug("list of params: " + params);
        
        boolean noErrors = true;
        
        for (int i = 0; i < paramNames.size(); i++) {
            
            // A value that is not null and not empty passes, unless several
            // task instances are selected and it is not applied to all of them:
            if (params.get(i) != null && !params.get(i).trim().equals("")) {          
                
                if (!(bean instanceof TaskForm)) {
                    logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                    continue;
                }
                
                TaskForm taskForm = (TaskForm) bean;

                if (!taskForm.getMultipleSelected()) {
                    logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                    continue;
                }
                
                // get value
                String applyToAll = taskForm.getApplyToAll(paramNames.get(i));

                // paramNames holds labels (see validateWorkorderParams), so the apply-to-all flag
                // is looked up by label. Only "true", in any case, lets a value pass when several
                // task instances are selected. A filled value without it falls through and is
                // still reported as required.
                if (applyToAll != null && applyToAll.equalsIgnoreCase("true")) {
                    logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                    continue;
                }
            }
            
            errors.add(field.getKey(), new ActionMessage(
                    paramNames.get(i) + " is required.", false));
            logger.warn("Adding error message:" + paramNames.get(i) + " is required.");
            noErrors = false;
        }
        return noErrors;
    }
    
    /**
     * Validates data type of every param (regardless of whether
     * Template defines a type), except for "none" which should
     * not have a value input. User can still choose not to input
     * a value for a property that requires a data type (see validateRequiredSet).
     * 
     * @param paramList
     * @param field
     * @param errors
     */
    private static boolean validateDataTypeSet(List<TaskFormParameter> paramList, Field field, ActionMessages errors) {
        
        boolean noErrors = true;
        
        for (int i = 0; i < paramList.size(); i++) {     
            // The call comes first so every parameter is checked and reports its own message, even
            // after an earlier one fails.
            noErrors = validateField(paramList.get(i), field, errors) && noErrors; 
        }   
        return noErrors;            
    }
    
    /**
     * Set up param lists. This works for both form submission and regular submission.
     * @param bean
     * @param request
     * @return
     */
    @SuppressWarnings("unchecked")
    private static List<TaskFormParameter> setupFormLists(Object bean, HttpServletRequest request) {
        
        List<TaskFormParameter> paramList = null;
        
        // Testing for form submission:
        if (request.getRequestURI().equals("/workflow/wfsprocess.do")) {

            /** Work order parameters: */
            WorkOrderTemplateForm form = (WorkOrderTemplateForm) bean;
            
            // Build parameters:
            paramList = new ArrayList<TaskFormParameter>();
            String[] values = form.getParamValue();
            String name = form.getTemplateName();

            ProcessDefinition template = EngineDriver.getInstance().
            getTemplateLoaderService().getProcessDefinitionByName(name);

            Task task = template.getTaskMgmtDefinition().getStartTask();
            List variables = task.getTaskController().getVariableAccesses();
            // Values and the start task's variable accesses are matched by position: the i-th
            // submitted value belongs to the i-th variable. More values than variables makes
            // get(i) throw.
            for (int i = 0; i < values.length; i++) {
                String value = values[i];

                TaskVariable variable = (TaskVariable) variables.get(i);
                TaskFormParameter parameter = new TaskFormParameter(variable, value);
                paramList.add(parameter);
            }
            form.setTemplateName(name);
            form.setPriority(form.getPriority());

            // The parsed list is stored on the form, so the action that handles the request works
            // on the same TaskFormParameter objects that were validated here.
            form.setWorkOrderParams(paramList);
        }
        
        // Testing if form is bound to current task:
        if (request.getRequestURI().equals("/workflow/wfstask.do")) {
            
            TaskForm form = (TaskForm) bean; 
            paramList = form.getTaskFormParameters();
        }
        
        return paramList;
    }
    
    /**
     * Validates the input (assemble error message).
     * 
     * @param param
     * @param field
     * @param errors
     */
    private static boolean validateField(TaskFormParameter param, Field field, ActionMessages errors) {
        boolean isValid = true;
             
        // If datatype is not specified or none:
        if (param.getType() == null || param.getType().equals("")) {            
            errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                    + " does not have a datatype associated with it.", false)); 
            logger.warn("Adding error message:" + param.getLabel() +  " does not have a datatype associated with it.");
            isValid = false;
        } 
        // Check if not specified and not required (will not perform any checks):
        else if (param.getParamValue() == null || param.getParamValue().toString().equals("")) {
            // Ignore this one.
        }
        // Check if Template defines datatype (will perform validation of the type): 
        else {
            
            // If type is int:
            if (param.getType().equalsIgnoreCase(Datatype.INT.toString())) {
                try {
                    // Only values in the int range pass; "2147483648" fails even though it is
                    // numeric.
                    Integer.parseInt(param.getParamValue().toString());
                } catch (NumberFormatException ex) {
                    errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                            + " must be a valid integer.", false));
                    logger.warn("Adding error message:" + param.getLabel() + " must be a valid integer.");
                    isValid = false;
                }
            }
            // If type is boolean:
            else if (param.getType().equalsIgnoreCase(Datatype.BOOLEAN.toString())) {
                // The match is case-sensitive: "TRUE" or "False" is rejected.
                if (!param.getParamValue().toString().equals("true") && !param.getParamValue().toString().equals("false")) {
                    errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                            + " must be true or false.", false));
                    logger.warn("Adding error message:" + param.getLabel() + " must be true or false.");
                    isValid = false;
                }
            }
            // If type is file:
            else if (param.getType().equalsIgnoreCase(Datatype.FILE.toString())) {
                if (!fileExists(param.getParamValue().toString())) {
                    errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                            + " is incorrect. " + param.getParamValue() + " does not exist.", false));
                    logger.warn("Adding error message:" + param.getLabel() + " is incorrect. " + param.getParamValue() + " does not exist.");
                    isValid = false;
                }
            } 
            // If type is destination:
            else if (param.getType().equalsIgnoreCase(Datatype.DESTINATION.toString())) {
                if (!folderExists(param.getParamValue().toString())) {
                    errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                            + " is incorrect. " + param.getParamValue() + " is an invalid file or path.", false));
                    logger.warn("Adding error message:" + param.getLabel() + " is incorrect. " + param.getParamValue() + " is an invalid file or path.");
                    isValid = false;
                }
            }
            // If type is date:
            else if (param.getType().equalsIgnoreCase(Datatype.DATE.toString())) {
                if (!isValidDate(param.getParamValue().toString())) {
                    errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                            + " should be a valid date in the correct format(" + DATE_FORMAT + ").", false));
                    logger.warn("Adding error message:" + param.getLabel() + " should be a valid date in the correct format(" + DATE_FORMAT + ").");
                    isValid = false;
                }
            }
            // If type is duration:
            else if (param.getType().equalsIgnoreCase(Datatype.DURATION.toString())) {
                if (!isValidDuration(param.getParamValue().toString())) {
                    errors.add(field.getKey(), new ActionMessage(param.getLabel() 
                            + " is not in the correct format(" + durationFormat + ").", false));
                    logger.warn("Adding error message:" + param.getLabel() + " is not in the correct format(" + durationFormat + ").");
                    isValid = false;
                }
            }
            
        }
        return isValid;
    }
    
    /**
     * Checks if a file exists at the given location.
     *  
     * @param filePath
     */
    private static boolean fileExists(String filePath) {
        File file = new File(filePath);
        logger.debug("FilePath:" + filePath + " " + file.exists());
        // Only a regular file on the server's own file system passes; directories fail.
        return file.exists() && file.isFile();
    }
    
    /**
     * Checks if the given path names a non-directory whose parent folder
     * exists and is readable.
     *  
     * @param filePath
     */
    private static boolean folderExists(String filePath) {
        File file = new File(filePath);
        // After the first two characters, any "//" or double backslash rejects the path. Skipping
        // two characters lets a leading pair through, so \\host\dir\out.txt passes this test while
        // C:\a\\b fails it.
        if ((filePath.length() > 2 && (filePath.substring(2).lastIndexOf("//") != -1 
                || filePath.substring(2).lastIndexOf("\\\\") != -1))) {
            return false;
        }
        // A bare name such as "out.txt" has no parent, so it is rejected.
        if (file.getParent() == null) {
            return false;
        }
        File dir = new File(file.getParent());
        // The target itself need not exist, but it must not be an existing directory, and its
        // parent must be an existing, readable directory.
        return (!file.isDirectory() && dir.isDirectory() && dir.exists() && dir.canRead());
    }
    
    /**
     * Checks the format of the duration according to
     * the date format pattern stored in the property file.
     * @param duration
     * @return boolean
     */
    private static boolean isValidDuration(String duration) {
        
        SimpleDateFormat format = new SimpleDateFormat(durationFormat);
        // Non-lenient for the same reason as in isValidDate; the pattern comes from the
        // Duration.Format application property.
        format.setLenient(false);
        
        try {
            format.parse(duration);
            return true;
        } 
        catch (ParseException e) {
            return false;
        }
    }
    
    /**
     * Checks the format of the date according to
     * Java SimpleDateFormat.
     * @param value
     * @return
     */
    private static boolean isValidDate(String value) {
        try{
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            // Non-lenient parsing rejects a day or month that does not exist, where lenient
            // parsing would roll it over. DateFormat.parse(String) needs only a leading match,
            // though, so text after a complete date is not examined.
            df.setLenient(false);

            // Invoke parse on date string to throw an exception if the date is invalid
            df.parse(value);
            return true;
        }
        /* When the string is invalid and does not match the format,
        parse fails with a parse exception */
        catch ( ParseException e ) {
            return false;
        }
        catch ( IllegalArgumentException e ) {
            return false;
        }
    }
    
    /**
     * Checks the range of the search.
     *  Expects either two dates in Date Format yyyy-MM-dd
     *  Or two numbers. 
     * @param val1
     * @param val2
     * @param dataType
     * @param field
     * @param label
     * @param errors
     * @return
     */
    private static boolean isValidRange(String val1,
            String val2, String dataType, Field field, String label,
            ActionMessages errors) {

         Date date1 = null;
         Date date2 = null;
         if (val1 == null || val1.trim().equals("") || val2 == null || val2.trim().equals("")) {
             return true;
         }
            if (dataType.equalsIgnoreCase(SearchType.DATE.toString())) {

                try{
                    SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                    df.setLenient(false);
                    // A bound that fails to parse returns false here without a message;
                    // validateSearchField has already reported it. Equal dates pass because
                    // after() is strict.
                    date1 = df.parse(val1);
                    date2 = df.parse(val2);

                    if (date1.after(date2)) {
                        errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                                + " range is not valid.", false));
                        logger.warn("Adding error message:" + getProperty(label) + " range is not valid.");
                        return false;
                    }

                } catch (Exception e) {
                    return false;
                }
            } else if (dataType.equalsIgnoreCase(SearchType.NUMERIC.toString())) {

                try{
                double first = Double.parseDouble(val1.toString());                    
                double second = Double.parseDouble(val2.toString());
                    // Equal bounds pass; only a lower bound greater than the upper bound is
                    // rejected.
                    if (first > second) {
                        errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                                + " range is not valid.", false));
                        logger.warn("Adding error message:" + getProperty(label) + " range is not valid.");
                        return false;
                    }

                } catch (Exception e) {
                        // Unlike the date branch, a numeric parse failure adds a range message of
                        // its own, next to the one from validateSearchField.
                        errors.add(field.getKey(), new ActionMessage(getProperty(label) 
                                + " range is not valid.", false));
                        logger.warn("Adding error message:" + getProperty(label) + " range is not valid.");
                        return false;
                }
            }            

            // Data types other than date and numeric have no ordering check and always pass.
            return true;
    }
    
    /**
     * gets the duration format from properties file.
     * 
     * @throws RuntimeException if the application properties cannot be read
     * @return the duration format
     */
    private static String getDurationFormat() {
        ApplicationProperties properties = null;
        
        try { 
            properties = ApplicationProperties.getInstance(); 
        } 
        catch (InvalidPropertiesFormatException e) {
            throw new RuntimeException("Duration property not "
                    + "specified properly in the Application.properties file.", e);
        } 
        catch (IOException e) {
            throw new RuntimeException("Could not read from the "
                    + "Application.properties file.", e);
        } 
        
        // Returns null if Duration.Format is absent. Failures to read the properties are rethrown
        // unchecked, which aborts class initialisation through durationFormat.
        String format = properties.getProperty("Duration.Format");
        
        return format;
    } 

}
