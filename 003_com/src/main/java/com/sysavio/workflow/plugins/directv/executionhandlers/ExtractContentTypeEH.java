package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.driver.EngineDriver;
import com.sysavio.workflow.driver.IEngineDriver;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.executionhandler.handlers.ExecutionHandlerException;
import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/** 
 * ExtractContentTypeEH Execution Handler
 */
public class ExtractContentTypeEH implements ActionHandler 
{
    /** The serial UID */
    private static final long serialVersionUID = 1503153472686201760L;

    /** The key to acquire the list of Adult Asset Arrival Templates */
    private static final String ADULT_TEMPLATE_LIST_KEY =
        "ExtractContentTypeEH.AdultTemplateList";
    /** The key to acquire the list of Non-Adult Asset Arrival Templates */
    private static final String NON_ADULT_TEMPLATE_LIST_KEY = 
        "ExtractContentTypeEH.NonAdultTemplateList";
    /** The search key for process definition name */
    private static final String PROCESS_DEFINITION_SEARCH_KEY = 
        "processDefinition.name";
    /** The providerId variable name */
    private static final String PROVIDER_ID_VAR_NAME = "providerId";
    /** The Package Asset ID variable name */
    private static final String PACKAGE_ASSET_ID_VAR_NAME = "packageAssetId";
    /** The Asset ID variable name */
    private static final String ASSET_ID_VAR_NAME = "assetId";
    /** The contentType variable name */
    private static final String CONTENT_TYPE_VAR_NAME = "contentType";
    /** The isAdultContent variable name */
    private static final String ADULT_CONTENT_VAR_NAME = "isAdultContent";
    /** The start process date column name */
    private static final String START_DATE_COLUMN = "start";
    /** The key for the RowAd Content Type configured value */
    private static final String ROWAD_CONTENT_TYPE_KEY = 
        "ExtractContentTypeEH.RowAdContentType";
    /** The key for the HomePage Content Type configured value */
    private static final String HOMEPAGE_CONTENT_TYPE_KEY =
        "ExtractContentTypeEH.HomePageContentType";
    /** The key for the configured list of RowAd Asset ID variable names */
    private static final String ROWAD_ASSET_ID_VAR_NAMES_KEY = 
        "ExtractContentTypeEH.RowAdAssetIdVariables";
    /** The key for the configured list of HomePage Asset ID variable names */
    private static final String HOMEPAGE_ASSET_ID_VAR_NAMES_KEY = 
        "ExtractContentTypeEH.HomePageAssetIdVariables";    
    /** The key suffix for Asset ID Variable to Source Var configured value */
    private static final String SOURCE_VAR_KEY_SUFFIX = ".SourceVarNames";
    /** The key suffix for Asset ID Variable to Dest Var configured value */
    private static final String DEST_VAR_KEY_SUFFIX = ".DestVarNames";
    
    /* (non-Javadoc)
     * @see org.jbpm.graph.def.ActionHandler#execute(org.jbpm.graph.exe.
     * ExecutionContext)
     */
    @Override
    @SuppressWarnings("unchecked")
    public void execute(ExecutionContext executionContext) throws Exception 
    {
        // get and validate the configured values
        List<String> adultTemplateList = getConstantValueList(ADULT_TEMPLATE_LIST_KEY);
        // Missing keys give empty lists; at least one of the two must name a template.
        List<String> nonAdultTemplateList = getConstantValueList(NON_ADULT_TEMPLATE_LIST_KEY);
        if ( (adultTemplateList.size() == 0) && (nonAdultTemplateList.size() == 0) )
        {
            String msg = "The values configured for keys: " + ADULT_TEMPLATE_LIST_KEY
                + " and " + NON_ADULT_TEMPLATE_LIST_KEY + " are invalid, at "
                + "least one template name must be specified.";
            throw new ExecutionHandlerException(msg);
        }
        
        // get the context instance
        ContextInstance contextInstance = executionContext.getContextInstance();
        
        // find the latest Asset Arrival Success process
        WorkflowProcess aasProcess = findAssetArrivalSuccessProcess(contextInstance,
            adultTemplateList, nonAdultTemplateList);
        
        // set isAdult Flag
        setAdultFlag(contextInstance, aasProcess, adultTemplateList, 
            nonAdultTemplateList);
        
        // copy variables
        copyVariables(contextInstance, aasProcess);
    }

    /**
     * Find the latest 'Asset Arrival Success' Work Order process that matches
     * the providerId and the Package Asset Id, but only if the associated
     * process status is 'COMPLETED'
     * 
     * @param contextInstance the context instance from the executionContext
     * @param adultTemplateList the adult templates list
     * @param nonAdultTemplateList the non-adult templates list
     * @return the WorkflowProcess object for the latest process found
     * @throws ExecutionHandlerException if no matching process is found
     */
    private WorkflowProcess findAssetArrivalSuccessProcess(ContextInstance contextInstance,
            List<String> adultTemplateList, List<String> nonAdultTemplateList)
    {
        // build the search criteria
        SearchCriteria criteria = new SearchCriteria();
        // templates parameter
        ListParameter templateNameParameters =
            new ListParameter(PROCESS_DEFINITION_SEARCH_KEY);
        // The search accepts any template from either list; which list it came from is decided
        // afterwards.
        for (String templateName : adultTemplateList)
        {
            templateNameParameters.addValue(templateName);
        }
        for (String templateName : nonAdultTemplateList)
        {
            templateNameParameters.addValue(templateName);
        }
        criteria.addParameter(templateNameParameters);
        // add the packageAssetId search criteria parameter
        String packageAssetId = (String) contextInstance.getVariable(PACKAGE_ASSET_ID_VAR_NAME);        
        String providerId = (String) contextInstance.getVariable(PROVIDER_ID_VAR_NAME);
        // A null variable value is passed to the search unchanged.
        ValueParameter parameter = new ValueParameter(PACKAGE_ASSET_ID_VAR_NAME, 
                SearchType.STRING, true);
        parameter.setValue(packageAssetId);
        criteria.addParameter(parameter);
        // add the providerId search criteria parameter
        parameter = new ValueParameter(PROVIDER_ID_VAR_NAME, SearchType.STRING, 
                true);
        parameter.setValue(providerId);
        criteria.addParameter(parameter);
        // add the status criteria parameter 
        parameter = new ValueParameter("status",
            SearchType.PROCESSSTATUS, ProcessStatus.COMPLETED);
        criteria.addParameter(parameter);
        // add the process start date as descending
        criteria.addParameter(new SortParameter(START_DATE_COLUMN, 
            SortingOrder.DESCENDING));
        // execute the search
        IEngineDriver driver = EngineDriver.getInstance();
        // Results come back sorted by start date, newest first.
        List<WorkflowProcess> processList = driver.getSearchService().search(criteria);
        if ( (processList == null) || (processList.size() == 0) )
        {
            String msg = "Failed to find the completed 'Asset Arrival Success' "
                + "Work Order with ProviderId: " + providerId + ", PackageAssetId: "
                + packageAssetId + ".";
            throw new ExecutionHandlerException(msg);
        }
        // The newest matching process is used; any older ones are ignored.
        return processList.get(0);
    }

    /**
     * Sets the isAdult context variable
     * 
     * @param contextInstance the context instance
     * @param process the 'Asset Arrival Success' Work Order process instance
     * @param adultTemplates the adult template list
     * @param nonAdultTemplates the non-adult template list
     */
    private void setAdultFlag(ContextInstance contextInstance, WorkflowProcess process,
            List<String> adultTemplates, List<String> nonAdultTemplates)
    {
        String isAdult = null;
        String definitionName = process.getProcessDefinition().getName();
        // The adult list is checked first, so a template listed in both counts as adult.
        if (adultTemplates.contains(definitionName))
        {
            isAdult = Boolean.toString(true);
        }
        else if (nonAdultTemplates.contains(definitionName))
        {
            isAdult = Boolean.toString(false);
        }
        else
        {
            String msg = "Failed to find Work Order for which the template "
                + "matches the  configured Adult or Non-Adult "
                + "Asset Arrival Success Templates.";
            throw new ExecutionHandlerException(msg);
        }
        // Stored as the string "true" or "false", not a Boolean.
        contextInstance.setVariable(ADULT_CONTENT_VAR_NAME, isAdult);
    }

    /**
     * Copies specified variable and values from the specified
     * 'Asset Arrival Success' process
     * 
     * @param contextInstance the context instance
     * @param process the 'Asset Arrival Success' process
     */
    private void copyVariables(ContextInstance contextInstance,
            WorkflowProcess process)
    {
        String contentType = (String) contextInstance.getVariable(CONTENT_TYPE_VAR_NAME);
        String rowadTypeValue = getConstantValue(ROWAD_CONTENT_TYPE_KEY);
        // Unconfigured keys become "", so a content type of "" would match; if both values are
        // equal, the RowAd list wins.
        String homepageTypeValue = getConstantValue(HOMEPAGE_CONTENT_TYPE_KEY);
        // determine which set of asset id variables to acquire
        List<String> assetIdVarList = null;
        // Any other content type, or a null one, copies nothing and returns without error.
        if ((contentType != null) && contentType.equals(rowadTypeValue))
        {
            assetIdVarList = getConstantValueList(ROWAD_ASSET_ID_VAR_NAMES_KEY);
        }
        else if ((contentType != null) && contentType.equals(homepageTypeValue))
        {
            assetIdVarList = getConstantValueList(HOMEPAGE_ASSET_ID_VAR_NAMES_KEY);
        }
        // if we have nothing for copying, then get out
        if (assetIdVarList == null)
        {
            return;
        }
        
        // grab the assetId variable value
        String assetId = (String) contextInstance.getVariable(ASSET_ID_VAR_NAME);
        // get the context instance for the aas process
        ContextInstance aasContextInstance = process.getContextInstance();
        // find the matching assetId value in one of the assetIdVarList 
        // variables
        String matchingAssetIdVar = null;
        // The first variable in configured order whose value equals assetId wins; a value stored
        // as a non-String type never matches.
        for (String assetIdVar : assetIdVarList)
        {
            Object value = aasContextInstance.getVariable(assetIdVar);
            if ( (value != null) && (value.equals(assetId)) )
            {
                matchingAssetIdVar = assetIdVar;
                break;
            }
        }
        // validate what we've found
        if (matchingAssetIdVar == null)
        {
            String msg = "Failed to find Asset Id: '" + assetId
                + "' in Work Order[" + process.getId() + "]: " 
                + process.getProcessDefinition().getName();
            throw new ExecutionHandlerException(msg);
        }
        
        // get a list of source variables to copy from the parent process
        String copyVarSrcKey = 
            matchingAssetIdVar + SOURCE_VAR_KEY_SUFFIX;
        // get a list of destination variables to copy the parent process values to
        String copyVarDestKey =
            matchingAssetIdVar + DEST_VAR_KEY_SUFFIX;
        // acquire the source and destination lists
        List<String> sourceVars = getConstantValueList(copyVarSrcKey);
        List<String> destVars = getConstantValueList(copyVarDestKey);
        // Source and destination are paired by position, so the counts must match; two empty lists
        // copy nothing without error.
        if (sourceVars.size() != destVars.size())
        {
            String msg = "Asset Id variable: " + matchingAssetIdVar
                + " matched for Asset Id: " + assetId + " does not have "
                + "an equal number of 'SourceVarNames' and 'DestVarNames' "
                + "specified for variable copying.";
            throw new ExecutionHandlerException(msg);
        }
        
        // for each copyVar source, assign value to destination
        for (int i = 0; i < sourceVars.size(); i++)
        {
            String sourceVar = sourceVars.get(i);
            String destVar = destVars.get(i);
            Object value = aasContextInstance.getVariable(sourceVar);
            // A null source value is copied too, overwriting the destination with null.
            contextInstance.setVariable(destVar, value);
        }
    }
    
    /**
     * Get the Configuration Value List for the supplied external key
     * 
     * @param externalKey the key for which to get the value list for
     * @return the configured value list for the key, empty if no value
     * is configured
     */
    private List<String> getConstantValueList(String externalKey)
    throws ExecutionHandlerException
    {
        List<String> valueList = new ArrayList<String>();
        String csvString = DirecTVConstants.getString(externalKey);
        if (csvString == null)
        {
            csvString = "";
        }
        String[] values = csvString.split(",");
        for (String value : values)
        {
            value = (value != null) ? value.trim() : "";
            if (value.length() > 0)
            {
                valueList.add(value);
            }
        }
        return valueList;
    }
    
    /**
     * Get the constant value for the specified key 
     * 
     * @param key the key to get the value for
     * @return the value for the key or an empty string
     */
    private String getConstantValue(String key)
    {
        String value = DirecTVConstants.getString(key);
        if (value == null)
        {
            value = "";
        }
        return value;
    }
}
