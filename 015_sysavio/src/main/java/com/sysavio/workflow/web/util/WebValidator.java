package com.sysavio.workflow.web.util;

import com.ericsson.neptune.i18n.I18nLocaleUtil;
import com.mediakind.neptune.common.log.TitleWoContextLogger;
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
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.validator.Field;
import org.apache.commons.validator.Validator;
import org.apache.commons.validator.ValidatorAction;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.validator.Resources;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * This class contains helper methods to assist in the validation of
 * user-inputs.
 *
 */
public class WebValidator {
    private static final String VALIDATOR_MESSAGE_MUST_BE_SPECIFIC_FORMAT = "validator.message.mustBeSpecificFormat";
    private static final String VALIDATOR_MESSAGE_MUST_BE_DATE = "validator.message.mustBeDate";
    private static final String VALIDATOR_MESSAGE_MUST_BE_BOOLEAN = "validator.message.mustBeBoolean";
    private static final String VALIDATOR_MESSAGE_MUST_BE_INTEGER = "validator.message.mustBeInteger";
    private static final String VALIDATOR_MESSAGE_NO_ASSOCIATE_DATA_TYPE = "validator.message.noAssociateDataType";
    private static final String VALIDATOR_MESSAGE_REQUIRED = "validator.message.required";
    private static final String VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_BE_DATE = "validator.message.searchFieldMustBeDate";
    private static final String VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_BE_INTEGER = "validator.message.searchFieldMustBeInteger";
    private static final String VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_GREATER = "validator.message.searchFieldMustGreater";
    private static final String VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_GREATER2 = "validator.message.searchFieldMustGreater";
    private static final String VALIDATOR_MESSAGE_SEARCH_FIELD_HAS_NO_ASSOCIATE = "validator.message.searchFieldHasNoAssociate";
    private static final String VALIDATOR_MESSAGE_MAX_LENGTH_SET = "validator.message.maxLengthSet";
    private static final String VALIDATOR_MESSAGE_RANGE_NOT_VALID = "validator.message.rangeNotValid";
    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(WebValidator.class));
    /**
     * The same pattern is used to validate both search dates and parameter dates, and it is shown
     * in the error messages.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    // Restricted character which is not allowed for searching by workorder parameters of workorders
    private static final char[] RESTRICTED_CHARS_IN_STRING_DATATYPE = { '\'' };

    private static final String RESOURCE_CREATE_METHOD = "method=createResource";
    private static final String RESOURCE_UPDATE_METHOD = "method=updateResource";

    private final static String WORKORDER_SEARCH_METHOD = "method=getWorkOrdersBySearch";

    /**
     * This is read once when the class loads. If the properties cannot be read, getDurationFormat
     * throws from class initialization and no validator in this class can be used.
     */
    private static final String durationFormat = getDurationFormat();

	/**
	 * This method provides a front for workorder parameter validation by calling
	 * specific validation methods for workorder parameters.
	 *
	 * @param field A Field object containing the field currently being validated.
	 * @param msgs  The ActionMessages object to add the error message if necessary.
	 * @param request
     * @return validation status <b>true</b>/<b>false</b>
	 */
    public static boolean validateWorkorderParams(Object obj, ValidatorAction action, Field field, ActionMessages msgs,
                                               Validator validator, HttpServletRequest request) {
        // Selecting a template or a task instance only loads the page, so workorder parameters are
        // not validated on that request.
        if (request.getQueryString().equals("method=selectTemplate") 
                || request.getQueryString().contains("method=selectTaskInstance")) { return true; }

    	// A null list means there is nothing to validate, for example when the URI matches neither
    	// form or no active task instance was found. Validation then passes.
    	List<TaskFormParameter> paramList = setupFormLists(obj, request);
        if (paramList == null) {
            return true;
        }

        List<String> paramNames = new ArrayList<String>();
        List<Object> paramValues = new ArrayList<Object>();

        for (TaskFormParameter formParameter : paramList) {
            // Parameters that are not required are skipped here, but they are still type-checked
            // in validateDataTypeSet.
            if (formParameter.isRequired) {
                if (formParameter.getParamValue() != null)
                    paramValues.add(formParameter.getParamValue());
                else
                    paramValues.add(null);
                paramNames.add(formParameter.getLabel());
                logger.debug("adding for check: " + formParameter.getLabel() + " with value "
                        + formParameter.getParamValue());
            } else {
                logger.debug("ignoring: " + formParameter.getLabel());
            }
        }
        
        // Only required parameters reach this check. paramValues and paramNames are filled in
        // step, so index i in one matches index i in the other.
        boolean isValid = validateRequiredSet(paramValues, paramNames, field, msgs, obj);

        // The data-type check comes first in this expression so it always runs. Messages for both
        // missing values and bad types are collected in one pass.
        isValid = validateDataTypeSet(field, msgs, paramList) && isValid;
        
        // This runs only after both checks, so the required check still sees blank list items and
        // rejects them. Lists of parameters that are not required are then cleaned without any
        // error.
        removeEmptyItemsFromLists(obj);
        
        return isValid;
    }

    /**
     * Removes empty items from the workorder parameters of list type.
     * @param obj The form
     */
    private static void removeEmptyItemsFromLists(final Object obj) {
        // Only workorder template forms are trimmed. Task forms keep their list values as
        // submitted.
        if(obj instanceof WorkOrderTemplateForm) {
            final WorkOrderTemplateForm workOrderTemplateForm = (WorkOrderTemplateForm)obj;
            List<TaskFormParameter> paramList = workOrderTemplateForm.getWorkOrderParams();

            for(TaskFormParameter param : paramList) {
                if(Datatype.LIST.toString().equals(param.getType())) {
                    trimListParameter(param);
                }
            }
        }
    }

    private static void trimListParameter(final TaskFormParameter param) {
        // Parameters of the LIST datatype carry a List as their value.
        List<Object> list = (List<Object>) param.getParamValue();
        
        // The list is only replaced when it holds blank items, and in that case the replacement is
        // a new list. For example, ["a", " ", null] becomes ["a"], while ["a", "b"] keeps the
        // original instance.
        if (!thereAreNoEmptyItems(list)) {
            List<Object> trimmedList = new ArrayList<Object>();
            
            for (Object l : list) {
                if (l != null && !l.toString().trim().isEmpty()) {
                    trimmedList.add(l);
                }
            }
            
            param.setParamValue(trimmedList);
        }
    }
    
	/**
	 * This method validates all the workorder parameters to ensure the size of 
	 *   the user input does not exceed maximum length
	 * 
	 * @param field A Field object containing the field currently being validated.
	 * @param msgs  The ActionMessages object to add the error message if necessary.
	 * @param request
	 * @return
	 */
    public static boolean validateMaxLengthSet(Object obj, ValidatorAction action, Field field, ActionMessages msgs,
            Validator validator, HttpServletRequest request) {  
    	boolean result = true;
		
    	if (request.getQueryString().equals("method=selectTemplate") ||
                request.getQueryString().contains("method=selectTaskInstance")) { return result; }

		List<TaskFormParameter> paramList = setupFormLists(obj, request);
		if (paramList == null)
			return result;

		// The "maxlength" var comes from the validation configuration and must be numeric.
		// Otherwise parseInt throws NumberFormatException.
		final int max = Integer.parseInt(field.getVarValue("maxlength"));
		
		for(TaskFormParameter formParameter : paramList) {
			if(formParameter.getParamValue() != null
					&& formParameter.getParamValue().toString().trim().length() > max) {
				msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_MAX_LENGTH_SET, formParameter.getLabel(), max));
				logger.warn("Adding error message:" + formParameter.getLabel() + " cannot be greater than " + max + " characters.");
				result = false;
			}		
		}
		return result;
    }

    public static boolean validateStringArray(final Object obj, final ValidatorAction action, final Field field,
            final ActionMessages msgs, final Validator validator, final HttpServletRequest request) {
        // Only resource create and update requests are checked. Every other request passes.
        if (!request.getQueryString().equals(RESOURCE_CREATE_METHOD)
                && !request.getQueryString().equals(RESOURCE_UPDATE_METHOD)) { return true; }

        logger.debug("Validating the String Array lenth");
        final ResourceForm form = (ResourceForm) obj;
        final String[] strArrGroups = form.getResourceGroupIds();
        // At least one resource group must be chosen.
        if (strArrGroups.length == 0) {
            logger.warn("Validation is  failed for the field-->" + field.getKey());
            msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
            return false;
        }

        return true;
    }
    
    /**
     * This Method is for validating the Resource Connection String Format with the valid ConnectionType.
     * @param field A Field object containing the field currently being validated.
     * @param msgs  The ActionMessages object to add the error message if necessary.
     * @param request
     * @return
     */
    public static boolean validateConnectionType(final Object obj, final ValidatorAction action, final Field field,
            final ActionMessages msgs, final Validator validator, final HttpServletRequest request) {
        // Only resource create and update requests are checked. Every other request passes.
        if (!request.getQueryString().equals(RESOURCE_CREATE_METHOD)
                && !request.getQueryString().equals(RESOURCE_UPDATE_METHOD)) { return true; }
                final ResourceForm form;
        try {
            form = (ResourceForm) obj;
            final ResourceManagement resourceManager = ServiceRegistry.getDefault()
                    .lookup(ResourceManagement.class);
            final ResourceType resourceType = resourceManager
                    .getResourceType(Long.parseLong(form.getResourceTypeId()));
            final boolean typeStatus = ResourceConnectionTypeValidator.validateConnectionString(form
                    .getConnectionString().trim(), resourceType.getConnectionType());
            if (typeStatus) {
                return true;
            } else {
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }
        } catch (final FinderException e) {
            logger.warn("while validating Connection Type-->", e);
            msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
            return false;
        }
    }
    
    /**
     * This Method is for validating the Resource HeartBeatConnection String is not-empty
     * 
     * <pre>
     * 1)If Resource's HeartBeatConnectionType is not specified, then don't checks resource's HeartBeatConnectionString is not empty.
     *    HeartBeatConnectionString is optional for user to provide, if the associated resourceType doesn't have HeartBeatConnectionType.
     * 2)If Resource's HeartBeatConnectionType is specified, then checks resource's HeartBeatConnectionString is not empty.
     * </pre>
     */
    public static boolean validateHeartbeatConnectionTypeRequired(final Object obj, final ValidatorAction action,
            final Field field, final ActionMessages msgs, final Validator validator, final HttpServletRequest request) {
        if (!request.getQueryString().equals(RESOURCE_CREATE_METHOD)
                && !request.getQueryString().equals(RESOURCE_UPDATE_METHOD)) { return true; }

        try {

            final ResourceForm form = (ResourceForm) obj;
            final ResourceManagement resourceManager = ServiceRegistry.getDefault()
                    .lookup(ResourceManagement.class);
            final ResourceType resourceType = resourceManager
                    .getResourceType(Long.parseLong(form.getResourceTypeId()));
            final ResourceConnectionType heartBeatConnectionType = resourceType
                    .getHeartbeatConnectionType();
            // The heartbeat connection string is required only when the resource type defines a
            // heartbeat connection type. A value made only of spaces counts as missing.
            if (heartBeatConnectionType == null
                    || (form.getHeartBeatConnectionString() != null && !form
                            .getHeartBeatConnectionString().trim().equals(""))) {
                return true;
            } else {
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }

        } catch (final FinderException e) {
            logger.warn("while validating  HeartbeatConnectionString -->", e);
            // An unknown resource type is not reported by this check.
            return true;
        }

    }
    
    /**
     * This Method is for validating the Resource HeartBeat Connection String
     * Format with the valid HeartBeatConnectionType.
     * 
     * <pre>
     * 1)If Resource's HeartBeatConnectionType is not specified, do nothing. the heartbeatConnectionString can have anything.
     * 2)If Resource's HeartBeatConnectionType is specified, then check the heartbeatConnectionString is in valid format, 
     *    if the heartbeatConnectionString is not null.
     * </pre>
     */
    public static boolean validateHeartbeatConnectionTypeFormat(final Object obj,
            final ValidatorAction action, final Field field, final ActionMessages msgs, final Validator validator,
            final HttpServletRequest request) {
        if (!request.getQueryString().equals(RESOURCE_CREATE_METHOD)
                && !request.getQueryString().equals(RESOURCE_UPDATE_METHOD)) { return true; }

        try {
            final ResourceForm form = (ResourceForm) obj;
            final ResourceManagement resourceManager = ServiceRegistry.getDefault()
                    .lookup(ResourceManagement.class);
            final ResourceType resourceType = resourceManager
                    .getResourceType(Long.parseLong(form.getResourceTypeId()));
            final ResourceConnectionType heartBeatConnectionType = resourceType
                    .getHeartbeatConnectionType();
            // A null string is left to validateHeartbeatConnectionTypeRequired. Only a present
            // string is checked against the connection type.
            if (heartBeatConnectionType != null && form.getHeartBeatConnectionString() != null) {
                final boolean typeStatus = ResourceConnectionTypeValidator.validateConnectionString(form
                        .getHeartBeatConnectionString().trim(), resourceType.getHeartbeatConnectionType());
                if (typeStatus) {
                    return true;
                } else {
                    msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                    return false;
                }
            } else {
                return true;
            }

        } catch (final FinderException e) {
            logger.warn("while validating  HeartbeatConnectionString -->", e);
            return true;
        }

    }

    /**
     * This Method is for validating the resource heart beat frequency is not empty.
     * 
     * <pre>
     * 1)If Resource's HeartBeatConnectionType is not specified, then don't checks resource's HeartBeatFrequency is not empty.
     *    HeartBeatFrequency is optional for user to provide, if the associated resourceType doesn't have HeartBeatConnectionType.
     * 2)If Resource's HeartBeatConnectionType is specified, then checks resource's HeartBeatFrequency is not empty.
     * </pre>
     */
    public static boolean validateHeartbeatFrequencyRequired(final Object obj, final ValidatorAction action,
            final Field field, final ActionMessages msgs, final Validator validator, final HttpServletRequest request) {
        if (!request.getQueryString().equals(RESOURCE_CREATE_METHOD)
                && !request.getQueryString().equals(RESOURCE_UPDATE_METHOD)) { return true; }

        try {
            final ResourceForm form = (ResourceForm) obj;
            final ResourceManagement resourceManager = ServiceRegistry.getDefault()
                    .lookup(ResourceManagement.class);
            final ResourceType resourceType = resourceManager
                    .getResourceType(Long.parseLong(form.getResourceTypeId()));

            final ResourceConnectionType heartBeatConnectionType = resourceType
                    .getHeartbeatConnectionType();
            // Frequency is required only when the resource type defines a heartbeat connection
            // type. A value made only of spaces counts as missing.
            if (heartBeatConnectionType == null
                    || (form.getHeartBeatFrequency() != null && !form.getHeartBeatFrequency().trim()
                            .equals(""))) {
                return true;
            } else {
                msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                return false;
            }

        } catch (final FinderException e) {
            logger.warn("while validating  Heartbeat Frequency -->", e);
            return true;
        }

    }
    
    /**
     * This Method is for validating the resource heart beat frequency range.
     * 
     * <pre>
     * 1)If Resource's HeartBeatConnectionType is not specified, then don't checks resource's HeartBeatFrequency range.
     *    HeartBeatFrequency is optional for user to provide, if the associated resourceType doesn't have HeartBeatConnectionType.
     * 2)If Resource's HeartBeatConnectionType is specified, then checks resource's HeartBeatFrequency range.
     * </pre>
     */
    public static boolean validateHeartbeatFrequencyRange(final Object obj, final ValidatorAction action,
            final Field field, final ActionMessages msgs, final Validator validator, final HttpServletRequest request) {
        if (!request.getQueryString().equals(RESOURCE_CREATE_METHOD)
                && !request.getQueryString().equals(RESOURCE_UPDATE_METHOD)) { return true; }

        try {
            final ResourceForm form = (ResourceForm) obj;
            final ResourceManagement resourceManager = ServiceRegistry.getDefault()
                    .lookup(ResourceManagement.class);
            final ResourceType resourceType = resourceManager
                    .getResourceType(Long.parseLong(form.getResourceTypeId()));

            final ResourceConnectionType heartBeatConnectionType = resourceType
                    .getHeartbeatConnectionType();
            if (heartBeatConnectionType != null && form.getHeartBeatFrequency() != null) {
                try {
                    // The value is not trimmed, so " 5" fails to parse. Anything beyond the int
                    // range also throws NumberFormatException.
                    final int i = Integer.parseInt(form.getHeartBeatFrequency());
                    // Any whole number of at least 1 is accepted here.
                    if (i >= 1 && i <= Integer.MAX_VALUE) {
                        return true;
                    }

                    msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                    return false;
                } catch (final NumberFormatException numberFormatException) {
                    msgs.add(field.getKey(), Resources.getActionMessage(request, action, field));
                    return false;
                }
            } else {
                return true;
            }

        } catch (final FinderException e) {
            logger.warn("while validating  Heartbeat Frequency -->", e);
            return true;
        }

    }
    
    /**
     * This method validates the workorder search form against the workorder search page fields
     * 
     * @param obj field object
     * @param action ValidatorAction object
     * @param field carries the field properties of the field to be validated
     * @param msgs supporting object to form the actual message to show to the user.
     * @param validator Validator object
     * @param request HttpServletRequest object
     * 
     * @return validation status <b>true</b>/<b>false</b>
     * @throws Exception 
     */
    public static boolean validateSearchForm(Object obj, ValidatorAction action, Field field, 
            ActionMessages msgs, Validator validator,  HttpServletRequest request) throws Exception {
        
        boolean isValid = true;
        
        // Only a query string exactly equal to the search method is validated. Every other request
        // passes.
        if (!request.getQueryString().equals(WORKORDER_SEARCH_METHOD)) { return isValid; }
        
        SearchForm searchForm = (SearchForm) obj;
        Map<String, Object> searchData = searchForm.getSearchData();
        
        // The fields configured on the workorder search page decide what is validated. Each field
        // needs a "paramType" of "value" or "range".
        Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
        
        for (com.sysavio.workflow.web.page.Field searchField : page.getFields()) {
            String paramName = searchField.getAttribute("name");
            String paramType = searchField.getAttribute("paramType");
            String dataType = searchField.getAttribute("dataType");
            String label = searchField.getAttribute("label");
            
            if (paramType.equals("value")) {
                isValid = validateSearchField(paramName, dataType, searchData.get(paramName), field, label, msgs, request ) && isValid;
            } else if (paramType.equals("range")) {
                // A range is stored as a two-element String array: index 0 is the "from" bound and
                // index 1 is the "to" bound.
                final String[] value = (String[])searchData.get(paramName);
                if (value != null) {
                    boolean isFirstValid  = validateSearchField(paramName, dataType, value[0], field, label, msgs, request );
                    boolean isSecondValid = validateSearchField(paramName, dataType, value[1], field, label, msgs, request );
                    boolean isRangeValid  = isValidRange(value[0], value[1], dataType, field, label, msgs, request);
                    // All three checks are evaluated before they are combined, so every message
                    // for the range is added.
                    isValid = isValid && isFirstValid && isSecondValid && isRangeValid; 
               }    
            }
        }
        
        return isValid;
        
    }
    
    private static boolean validateSearchField( String paramName, 
            String dataType, Object value, Field field, String label, ActionMessages msgs, HttpServletRequest request ) {
        
        boolean isValid = true;
        String name = getLocalizedLabel(label, request);
        // If there is no localized message for the label, the raw label is shown instead.
        if ( name == null ) {
            name = label;
        }
        
        // A missing datatype is reported even when the value itself is empty.
        if ( dataType == null || dataType.equals("") ) {
            msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_SEARCH_FIELD_HAS_NO_ASSOCIATE, name));
            logger.warn("Adding error message:" + name + " does not have a datatype associated with it.");  
            isValid = false;
        } else if ( value == null || value.toString().trim().equals("") ) {
            // Empty search values are always accepted. This assignment only changes the local
            // variable.
            value = "";    
        } else {
            if (dataType.equalsIgnoreCase(SearchType.STRING.name())) {
                final String valueStr = value.toString();               
                // Only the first restricted character found is reported, because of the break.
                for (char restrictedChar : RESTRICTED_CHARS_IN_STRING_DATATYPE) {
                    if (valueStr.indexOf(restrictedChar) > -1) {
                        msgs.add(field.getKey(), new ActionMessage("validator.message.searchFieldContainsRestrictChar", name, restrictedChar));
                        logger.warn("Adding error message:" + name + " contains restricted character: " + restrictedChar);
                        isValid = false;
                        break;
                    }
                }
                
                // String search values may be at most 256 characters, and the limit is measured
                // without trimming.
                if(valueStr.length() > 256) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_GREATER, name));
                    logger.warn("Adding error message:" + name + " length must not be greater than 256 characters");
                    isValid = false;
                }
            }
            else if ( dataType.equalsIgnoreCase(SearchType.NUMERIC.toString()) ) {
                try {

                    // Double parsing accepts decimal and exponent forms such as "1.5" or "1e3".
                    double num = Double.parseDouble(value.toString());
                    if ( num < 0 || num > 999999999999999999.0 ) {
                    	msgs.add(field.getKey(), new ActionMessage("validator.message.searchFieldMustBetween", name));
                     	logger.warn("Adding error message:" + name + " must be between 1 and 999999999999999999.");
                     	isValid = false;
                    }
                    
                } catch (NumberFormatException ex) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_BE_INTEGER, name));
                    logger.warn("Adding error message:" + name + " must be a valid integer.");  
                    isValid = false;
                }
            }
            else if ( dataType.equalsIgnoreCase(SearchType.DATE.toString()) && !isValidDate(value.toString()) ) {
                msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_SEARCH_FIELD_MUST_BE_DATE,
                        name,DATE_FORMAT));
                logger.warn("Adding error message:" + name +
                        " should be a valid date in the correct format(" + DATE_FORMAT + ").");  
                isValid = false;
            }
        }        
        
        return isValid;
    }

    /**
     * Checks if the fields marked as "required" really have a non-null value
     * to them.
     *
     * @param params The parameters to be checked for null.
     * @param paramNames The names of the parameters to be checked.
     * @param field A Field object containing the field currently being validated.
     * @param msgs  The ActionMessages object to add the error message if necessary.
     */
    private static boolean validateRequiredSet(final List<?> params, final List<String> paramNames,
                                              final Field field, final ActionMessages msgs, final Object obj) {

        logger.debug("list of paramnNmes: " + paramNames);
        logger.debug("list of params: " + params);
        boolean noErrors = true;
        String param;

        for (int i = 0; i < paramNames.size(); i++) {
            if (params.get(i) instanceof List) {
                List<?> list = (List<?>) params.get(i);
                // thereAreNoEmptyItems returns true for an empty list, so the size check is needed
                // as well. A null value is not an instance of List, so it takes the scalar branch
                // below and is reported there as missing.
                if (list == null || list.size() <= 0 || !WebValidator.thereAreNoEmptyItems(list)) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_REQUIRED, paramNames.get(i)));
                    logger.warn("Adding error message:" + paramNames.get(i) + " is required.");  
                    noErrors = false;           
                }
            }
            else {
                // Scalar values are compared by their trimmed toString form, so " " counts as
                // missing.
                param = params.get(i) != null ? params.get(i).toString() : null;
                if (param == null || param.trim().equals("")) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_REQUIRED, paramNames.get(i)));
                    logger.warn("Adding error message:" + paramNames.get(i) + " is required.");  
                    noErrors = false;
                }
                else {
                    // With multiple tasks selected, a value only counts if it is applied to all of them
                    boolean provided = true;
                    if (obj instanceof TaskForm) {
                        final TaskForm taskForm = (TaskForm) obj;
                        // When several tasks are selected, a non-blank value only counts as
                        // provided if its apply-to-all flag is "true", in any case. The flag is
                        // looked up by the parameter's label, because paramNames holds labels.
                        if (taskForm.getMultipleSelected()) {
                            final String applyToAll = taskForm.getApplyToAll(paramNames.get(i));
                            provided = applyToAll != null && applyToAll.equalsIgnoreCase("true");
                        }
                    }
                    if (provided) {
                        logger.debug(paramNames.get(i) + " = " + params.get(i) + ".");
                    } else {
                        msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_REQUIRED, paramNames.get(i)));
                        logger.warn("Adding error message:" + paramNames.get(i) + " is required.");  
                        noErrors = false;
                    }
                }
                
            }
            
        }

        return noErrors;
    }
    
    /**
     * Checks that there are no any empty items of the given list.
     * Each list item is converted to a string and then is checked.
     * List items [" ", null, ""] considered as empty and invalid.
     * @param list List of items
     * @return Validation status
     */
    private static boolean thereAreNoEmptyItems(final List<?> list) {
        // An empty list passes here. For example, ["a", " "] fails and [] passes.
        for(int j = 0; j <list.size(); j++) {
            Object listItem = list.get(j);
            if(listItem == null || listItem.toString().trim().isEmpty()) {
                return false;
            }
        }
        
        return true;
    }

    /**
     * Validates all the parameters according to their datatypes.
     *
     * @param field A Field object containing the field currently being validated.
     * @param msgs  The ActionMessages object to add the error message if necessary.
     */
    private static boolean validateDataTypeSet(Field field, ActionMessages msgs, List<TaskFormParameter> paramList) {
        boolean noErrors = true;
        // Validates all the parameters according to their data types.
        for (int i = 0; i < paramList.size(); i++) {
            // validateField is called first so that every parameter is checked, even after an
            // earlier failure.
            noErrors = validateField(paramList.get(i), field, msgs) && noErrors;
        }

        return noErrors;
    }

    /**
     * This method gets the submitted parameters to be validated from the Web Form
     * and returns them.
     * 
     * @param obj The form
     * @param request The HTTP request.
     * @return A List of TaskFormParameters to be validated, or null if there are none.
     */
    private static List<TaskFormParameter> setupFormLists(final Object obj, final HttpServletRequest request) {
        List<TaskFormParameter> paramList = null;
        // The match is on the exact request URI, including the "/workflow" context path.
        if (request.getRequestURI().equals("/workflow/wfsprocess.do")) {
            WorkOrderTemplateForm form = (WorkOrderTemplateForm) obj; 
            paramList = form.getAllSubmitedParameters();            
            form.setTemplateName(form.getTemplateName());
            form.setPriority(form.getPriority());
            // The submitted parameters are stored back on the form. removeEmptyItemsFromLists
            // reads this same list through getWorkOrderParams and trims it in place.
            form.setWorkOrderParams(paramList);
        } else if (request.getRequestURI().equals("/workflow/wfstask.do")){
        	TaskForm form = (TaskForm)obj;
            String[] tasks = form.getTask();
            //Means only one task instance has been selected.
            if (tasks.length == 1) {
                TaskIdentifier id = new TaskIdentifier(tasks[0]);
                // If the task instance is not active or not valid, paramList stays null and
                // validation passes.
                try {
                	TaskInstance task = ProcessHelper.getActiveTaskInstance(id);
                	form.setTaskInstance(task);
                	paramList = form.getSubmitedParameters(task);

                } catch (InvalidTaskInstanceException ex) {
                	//do nothing here;
                }
               
            } else {
                form.setMultipleSelected(true);
                Collection<TaskIdentifier> ids = form.getTaskIdentifiers();
                List<TaskInstance> list = ProcessHelper.getActiveTaskInstances(ids);
                form.setTaskInstances(list);
                // parameters are taken from the first active task instance
                if (!list.isEmpty()) {
                  paramList  = form.getSubmitedParameters(list.get(0));
                }
            }
        }
        
        return paramList;
    }

    /**
     * Validates a single field against its datatype.
     *
     * @param param A TaskFormParameter object on which to validate against the
     *				given Datatype.
     * @param field A Field object containing the field currently being validated.
     * @param msgs  The ActionMessages object to add the error message if necessary.
     */
    private static  boolean validateField(TaskFormParameter param, Field field, ActionMessages msgs) {
        boolean isValid = true;
        
        // Read-only parameters skip the datatype check. The required check only looks at
        // isRequired.
        if (!param.isWritable)
            return isValid;
        
        // Picks up the datatype information from the Object passed in.
        if ( param.getType() == null || param.getType().equals("") ) {
            msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_NO_ASSOCIATE_DATA_TYPE, param.getLabel()));
            logger.warn("Adding error message:" + param.getLabel() + " does not have a datatype associated with it.");  
            isValid = false;
        } else if ( param.getParamValue() == null || param.getParamValue().toString().equals("") ) {
        	//this is if it's null or empty string.
            //don't do anything for a null or empty string field.
        } else {
            // The value is not trimmed and must fit in an int, so "2147483648" and " 7" both fail.
            if(param.getType().equalsIgnoreCase(Datatype.INT.toString())) {
                try {
                    Integer.parseInt(param.getParamValue().toString());                                    
                } catch(NumberFormatException ex) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_MUST_BE_INTEGER, param.getLabel()));
                    logger.warn("Adding error message:" + param.getLabel() + " must be a valid integer.");  
                    isValid = false;
                }
            }
            else if(param.getType().equalsIgnoreCase(Datatype.BOOLEAN.toString())) {
                // Only the lowercase strings "true" and "false" are accepted. "TRUE" fails.
                if(!param.getParamValue().toString().equals("true") &&
                   !param.getParamValue().toString().equals("false")) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_MUST_BE_BOOLEAN, param.getLabel()));
                    logger.warn("Adding error message:" + param.getLabel() + " must be true or false.");
                    isValid = false;
                }
            }
            else if(param.getType().equalsIgnoreCase(Datatype.DATE.toString())) {
                if(!isValidDate(param.getParamValue().toString())) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_MUST_BE_DATE,
                                                       param.getLabel(), DATE_FORMAT));
                    logger.warn("Adding error message:" + param.getLabel() +
                            " should be a valid date in the correct format(" + DATE_FORMAT + ").");  
                    isValid = false;
                }
            }
            else if ( param.getType().equalsIgnoreCase(Datatype.DURATION.toString())) {
                // The pattern comes from the "Duration.Format" application property and is parsed
                // in non-lenient mode.
                if(!isValidDuration(param.getParamValue().toString())) {
                	msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_MUST_BE_SPECIFIC_FORMAT,
                			param.getLabel(), durationFormat));
                	logger.warn("Adding error message:" + param.getLabel() +
                			" is not in the correct format(" + durationFormat + ").");  
                	isValid = false;
                }
            }	
        } 
        
        return isValid;
    }
    
	/**
	 * This method verifies whether the duration format is valid or not.
	 * 
	 * @param duration The specified duration value
	 * @return validation status <b>true</b>/<b>false</b>
	 */
    private static boolean isValidDuration(final String duration) {
        // SimpleDateFormat instances are not meant for concurrent use, so each call builds its
        // own. parse(String) only needs a valid date at the start of the text. Unlike isValidDate,
        // it does not check whether any characters are left over.
        SimpleDateFormat format = new SimpleDateFormat(durationFormat);
        format.setLenient(false);
        try {
            format.parse(duration);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }
    
    /**
     * This method checks the date against the pre-defined date format.
     * 
     * @param value The date String that needs to be validated.
     * @return True if the date is in the correct format, else false.
     */
    private static boolean isValidDate(String value) {
        try {
            //Use a SimpleDateFormat to parse the string.
            SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
            ParsePosition parsePosition = new ParsePosition(0);
            
            /* A boolean value for whether leniency is on or off. 
             * If leniency is on, errors in the input are silently overlooked, meaning that all sorts 
             * of parameters will look okay to the df till you run into problems with variables (java.sql.Date
             *  accessor methods for year, month, date will fail with leniency on)
             */
            df.setLenient(false);
            // With a ParsePosition, parse returns null instead of throwing, and the index stops at
            // the first unparsed character. Requiring the whole string to be consumed rejects
            // "2020-01-01x". Non-lenient mode rejects "2020-02-30".
            df.parse(value, parsePosition);

            //If every character has been parsed by the df, then this value
            //contains a valid date format.
            if (value.length() == parsePosition.getIndex())
                return true;
            else
                return false;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Checks if the from value in a range is less than the to value.
     *
     * @param val1   The from value of the range to be checked.
     * @param val2   The to value of the range to be checked.
     * @param dataType The datatype of the range values.
     * @return True if the from value <= to value,
     *         False otherwise.
     */
    private static boolean isValidRange(String val1, String val2, String dataType, 
            Field field, String label, ActionMessages msgs, HttpServletRequest request) {
        String localizedLabel = getLocalizedLabel(label, request);

        // A blank bound leaves the range open on that side, so there is nothing to compare.
        if (val1 == null || val1.trim().equals("") || val2 == null || val2.trim().equals("")) {
            return true;
        }
        // Datatypes other than date and numeric always count as a valid range.
        if ( dataType.equalsIgnoreCase(SearchType.DATE.toString())) {
            try {
                //Use a SimpleDateFormat to parse the string.
                SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
                df.setLenient(false);
                // Any parse failure returns false without a message. Malformed dates are reported
                // by validateSearchField instead.
                java.util.Date date1 = df.parse(val1);
                java.util.Date date2 = df.parse(val2);

                // If from value  > to value, this is an error
                if (date1.after(date2)) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_RANGE_NOT_VALID, localizedLabel));
                    logger.warn("Adding error message:" + localizedLabel + " range is not valid.");  
                    return false;
                } 
            } catch (Exception e) {
                return false;
            }
        } else if ( dataType.equalsIgnoreCase(SearchType.NUMERIC.toString())) {
            // A bound that cannot be parsed is reported as an invalid range.
            try {
                //If from value  > to value, this is an error
                if ( Double.parseDouble(val1.toString()) > Double.parseDouble(val2.toString()) ) {
                    msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_RANGE_NOT_VALID, localizedLabel));
                    logger.warn("Adding error message:" + localizedLabel + " range is not valid."); 
                    return false;
                }
            } catch (Exception e) {
                msgs.add(field.getKey(), new ActionMessage(VALIDATOR_MESSAGE_RANGE_NOT_VALID, localizedLabel));
                logger.warn("Adding error message:" + localizedLabel + " range is not valid.");  
                return false;
            }
        } 
        
        return true;
    }
    
    private static String getLocalizedLabel(String label, HttpServletRequest request) {
        // Labels are looked up in the "workflowMessage" bundle using the locale of the current
        // thread.
        return Resources.getMessage(Resources.getMessageResources(request.getServletContext(), request,
                "workflowMessage"), I18nLocaleUtil.getThreadScopeLocale(), label);
    }
    
	/**
	 * This method retrieves the duration time format from ApplicationProperties class.
	 * In case of an exception, a RuntimeException is thrown.
	 * 
	 * @return The duration format specified in the ApplicationProperties.
	 */
	private static String getDurationFormat() {
		ApplicationProperties properties = null;
		
		try {
			properties =ApplicationProperties.getInstance();
		} catch (InvalidPropertiesFormatException e) {
			throw new RuntimeException("Duration property not specified properly in the Application.properties file.", e);
		} catch (IOException e) {
			throw new RuntimeException("Could not read from the Application.properties file.", e);
		}
		
		// Returns null when the "Duration.Format" property is absent.
		String format = properties.getProperty("Duration.Format");
		return format;
	}
}
