package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.executionhandler.handlers.ExecutionHandlerException;
import com.sysavio.workflow.plugins.directv.DirecTVConstants;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * An Execution Handler action that determines whether an asset is adult or non-adult
 * content and copies content-type specific variables.
 * 
 * <p> This script uses the variable names and values set by the Asset Arrival Success
 * Work Order as inputs to classify the content, and to copy other variable values.
 * 
 * <p> The DirecTV constants provide a way for:
 * <ul> 
 * <li> Defining which Asset Arrival Success templates are adult and which are non-adult,</li>
 * <li> Defining Variable value copying that has to occur for specific content types.</li> 
 * </ul>
 * 
 * <p> The priority order for the content type matches performed by this Execution Handler
 * is: RowAd, Homepage, then Mobile; any other content type copies no variables.
 *
 */
public class ExtractContentTypeEH implements ActionHandler {

    private static final Logger logger = Logger.getLogger(ExtractContentTypeEH.class);

	private static final long serialVersionUID = 1503153472686201760L;

	private static final String ADULT_TEMPLATE_LIST_KEY = "ExtractContentTypeEH.AdultTemplateList";
	private static final String NON_ADULT_TEMPLATE_LIST_KEY = "ExtractContentTypeEH.NonAdultTemplateList";
	private static final String PROCESS_DEFINITION_SEARCH_KEY = "processDefinition.name";
	private static final String PROVIDER_ID_VAR_NAME = "providerId";
	private static final String PACKAGE_ASSET_ID_VAR_NAME = "packageAssetId";
	private static final String ASSET_ID_VAR_NAME = "assetId";
	private static final String CONTENT_TYPE_VAR_NAME = "contentType";
	private static final String ADULT_CONTENT_VAR_NAME = "isAdultContent";
	private static final String START_DATE_COLUMN = "startTime";
	
    private static final String ROWAD_CONTENT_TYPE_KEY = "ExtractContentTypeEH.RowAdContentType";
    private static final String HOMEPAGE_CONTENT_TYPE_KEY = "ExtractContentTypeEH.HomePageContentType";
    private static final String MOBILE_CONTENT_TYPE_KEY = "ExtractContentTypeEH.MobileContentType";

    private static final String ROWAD_ASSET_ID_VAR_NAMES_KEY = "ExtractContentTypeEH.RowAdAssetIdVariables";
    private static final String HOMEPAGE_ASSET_ID_VAR_NAMES_KEY = "ExtractContentTypeEH.HomePageAssetIdVariables";
    private static final String MOBILE_ASSET_ID_VAR_NAMES_KEY = "ExtractContentTypeEH.MobileAssetIdVariables";

    private static final String SOURCE_VAR_KEY_SUFFIX = ".SourceVarNames";
    private static final String DEST_VAR_KEY_SUFFIX = ".DestVarNames";

 
    
    
	/**
	 * Order matters. The lookup fails before any variable is set, and isAdultContent is set before
	 * any copying can throw.
	 */
	@Override
	public void execute(ExecutionContext ec) throws Exception 
	{
		// Obtain the Adult and Non-Adult templates
    	List<String> adultTemplateList = getConstantValueList(ADULT_TEMPLATE_LIST_KEY);
    	// Either list may be empty. Only both empty is an error.
    	List<String> nonAdultTemplateList = getConstantValueList(NON_ADULT_TEMPLATE_LIST_KEY);
		
    	// Make sure that at least one of the template lists exist.
    	if (adultTemplateList.size() == 0 && nonAdultTemplateList.size() == 0)
    	{
    		String msg = "The values configured for keys: "+ADULT_TEMPLATE_LIST_KEY+" and "+
    				NON_ADULT_TEMPLATE_LIST_KEY+" are invalid, at least one template name "+
    				"must be specified.";
    		throw new ExecutionHandlerException(msg);
    	}
    	
    	ContextInstance contextInstance = ec.getContextInstance();
		WorkflowProcess aasProcess = findAssetArrivalSuccessProcess(contextInstance, 
			adultTemplateList, nonAdultTemplateList);
		setAdultFlag(contextInstance, aasProcess, adultTemplateList, nonAdultTemplateList);
		copyVariables(contextInstance, aasProcess);
	}

	/**
	 * Tries to find a completed Asset Arrival Success predecessor for the current workflow
	 * being executed based on the Process Definition (Template) name configured 
	 * for the Non-Adult or Adult Templates in the constants, matching the
	 * package asset id and provider id of the workflow. 
	 * @throws ExecutionHandlerException 
	 */
	private WorkflowProcess findAssetArrivalSuccessProcess(ContextInstance contextInstance,
		List<String> adultTemplateList, List<String> nonAdultTemplateList)
	{
		// Build Search parameters
		SearchCriteria criteria = new SearchCriteria();
		// Adult and non-adult template names go into one parameter, so a predecessor made from
		// either kind of template can match.
		ListParameter templateNameParameters = new ListParameter(PROCESS_DEFINITION_SEARCH_KEY);
		for (String templateName: adultTemplateList)
		{
			templateNameParameters.addValue(templateName);
		}
		for (String templateName: nonAdultTemplateList)
		{
			templateNameParameters.addValue(templateName);
		}
		criteria.addParameter(templateNameParameters);
		
		
		String packageAssetId = (String)contextInstance.getVariable(PACKAGE_ASSET_ID_VAR_NAME);
		String providerId = (String)contextInstance.getVariable(PROVIDER_ID_VAR_NAME);
		
		ValueParameter parameter = new ValueParameter(PACKAGE_ASSET_ID_VAR_NAME, 
			SearchType.STRING, true);
		parameter.setValue(packageAssetId);
		criteria.addParameter(parameter);
		
		parameter = new ValueParameter(PROVIDER_ID_VAR_NAME,
			SearchType.STRING, true);
		parameter.setValue(providerId);
		criteria.addParameter(parameter);
		
		// Check for completed status
		parameter = new ValueParameter("status", 
			SearchType.PROCESSSTATUS, ProcessStatus.COMPLETED);
		criteria.addParameter(parameter);
		
		// Lets get the "latest" one
		criteria.addParameter(new SortParameter(START_DATE_COLUMN, SortingOrder.DESCENDING));
		
		// Search for the completed asset arrival process
		ServiceRegistry registry = ServiceRegistry.getDefault();
		List<WorkflowProcess> processList = registry.lookup(
			IProcessSearchService.class).search(criteria);
		
		if (processList == null || processList.size() == 0)
		{
			String msg = "Failed to find the completed 'Asset Arrival Success' "+
				"Work Order with ProviderId: "+providerId+", PackageAssetId: "+packageAssetId+".";
			throw new ExecutionHandlerException(msg);
		}
		logger.debug("Found Asset Arrival Process: "+processList.get(0).getId());
		
		return processList.get(0);
	}

	
	/**
	 * Using the definition of the Asset Arrival Success which we have matched to this workflow,
	 * determines whether it is classified as an Adult or non-Adult template, and sets the
	 * Adult flag in the executing workflows context instance accordingly.
	 */
	private void setAdultFlag(ContextInstance contextInstance, WorkflowProcess aasProcess,
		List<String> adultTemplateList, List<String> nonAdultTemplateList)
	{
		// Set the "isAdultContent" flag
		String isAdult = null; 
		String definitionName = aasProcess.getProcessDefinition().getName();
		// The adult list is checked first, so a template named in both lists counts as adult.
		if (adultTemplateList.contains(definitionName))
    	{
    		isAdult = Boolean.toString(true);
    	}
    	else if (nonAdultTemplateList.contains(definitionName))
    	{
    		isAdult = Boolean.toString(false);
    	}
    	else
    	{
    		String msg = "Failed to find Work Order for which the template matches the "+
    			" configured Adult or Non-Adult Asset Arrival Success Templates.";
    		throw new ExecutionHandlerException(msg);
    	}
		// The flag is stored as the string "true" or "false", not as a Boolean.
		contextInstance.setVariable(ADULT_CONTENT_VAR_NAME, isAdult);
	}

	
	/**
	 * Based on the assetId involved in this flow and the content type variable
	 * (Rowad, Homepage or Mobile), copies the variables configured under the keys
	 * "<AssetIdVarName>.SourceVarNames" and "<AssetIdVarName>.DestVarNames".
	 * 
	 * @throws ExecutionHandlerException if no configured asset id variable matches the
	 * assetId, or if the source and destination variable lists have an unequal number
	 * of values.
	 */
	private void copyVariables(ContextInstance contextInstance, 
		WorkflowProcess aasProcess)
	{
		// Obtain configured values for the contentType variable
		String contentType = (String)contextInstance.getVariable(CONTENT_TYPE_VAR_NAME);
    	String rowadTypeValue = getConstantValue(ROWAD_CONTENT_TYPE_KEY);
    	String homepageTypeValue = getConstantValue(HOMEPAGE_CONTENT_TYPE_KEY);
    	String mobileTypeValue = getConstantValue(MOBILE_CONTENT_TYPE_KEY);
		
    	// Obtain the AssetId variable names for the matched content type; if no
    	// content type matches, return.
    	List<String> assetIdVarList = null;
    	// A null or unmatched contentType copies nothing and is not an error. Unconfigured type
    	// keys read as "", so a contentType of "" matches the first unconfigured type. That type's
    	// variable list is then empty, and the missing-asset-id error follows.
    	if (contentType != null && contentType.equals(rowadTypeValue))
    	{
    		assetIdVarList = getConstantValueList(ROWAD_ASSET_ID_VAR_NAMES_KEY);
    	}
    	else if (contentType != null && contentType.equals(homepageTypeValue))
    	{
    		assetIdVarList = getConstantValueList(HOMEPAGE_ASSET_ID_VAR_NAMES_KEY);
    	}
    	else if (contentType != null && contentType.equals(mobileTypeValue))
    	{
    		assetIdVarList = getConstantValueList(MOBILE_ASSET_ID_VAR_NAMES_KEY);
    	}
    	if (assetIdVarList == null)
    	{
    		return;
    	}
    	
    	// Get the assetId variable value for the workflow we are executing
    	String assetId = (String)contextInstance.getVariable(ASSET_ID_VAR_NAME);
    	
    	// For the matched contentType, use the variable names configured for asset ids
    	// in the aasWorkflow and see which one matches this flow
    	ContextInstance aasContextInstance = aasProcess.getContextInstance();
    	String matchingAssetIdVar = null;
    	// The first variable in configured order whose value equals assetId wins. equals is called
    	// on the stored object, so a value that is not a String never matches.
    	for (String assetIdVar: assetIdVarList)
    	{
    		Object value = aasContextInstance.getVariable(assetIdVar);
    		if (value != null && value.equals(assetId))
    		{
    			// This is it...
    			matchingAssetIdVar = assetIdVar;
    			break;
    		}
    	}
    	if (matchingAssetIdVar == null)
    	{
    		String msg = "Failed to find Asset Id: '"+assetId+"' in "+
    				"Work Order["+aasProcess.getId()+"]: "+
    				aasProcess.getProcessDefinition().getName();
    		throw new ExecutionHandlerException(msg);
    	}

    	// Copy the variables of the Asset Arrival Success Work Order listed (comma separated)
    	// under the matching asset id variable plus SOURCE_VAR_KEY_SUFFIX into the variables
    	// of the current workflow listed under DEST_VAR_KEY_SUFFIX, position by position.
    	// For example if there are 3 source variables x, y, z and 3 dest variables A, B, C
    	// then set A=x, B=y, C=z.
    	String copyVarSrcKey = matchingAssetIdVar+SOURCE_VAR_KEY_SUFFIX;
    	String copyVarDestKey = matchingAssetIdVar+DEST_VAR_KEY_SUFFIX;
    	List<String> sourceVars = getConstantValueList(copyVarSrcKey);
    	List<String> destVars = getConstantValueList(copyVarDestKey);
    	
    	// We do not allow uneven lists.
    	if (sourceVars.size() != destVars.size())
    	{
    		String msg = "Asset Id variable: "+matchingAssetIdVar+" matched for "+
    			"Asset Id: "+assetId+" does not have an equal number of 'SourceVarNames' "+
    			"and 'DestVarNames' specified for variable copying.";
    		throw new ExecutionHandlerException(msg);
    	}
    	for (int i = 0; i < sourceVars.size(); i++)
    	{
    		String sourceVar = sourceVars.get(i);
    		String destVar = destVars.get(i);
    		
    		Object value = aasContextInstance.getVariable(sourceVar);
    		// A source variable that is not set is copied as null.
    		contextInstance.setVariable(destVar, value);
    		
    		logger.debug("Source Var: Name: "+sourceVar+" | Value: "+value);
    		logger.debug("Dest Var: Name: "+destVar+" | Value: "+
    				contextInstance.getVariable(destVar));
    	}
    	
    	
	}
	
	
	/**
	 * Obtains the list of values configured for the specified string parameter, using
	 * a csv format.  For example a key value such as "poster,box,real,smpdig" would
	 * return 4 items in the list of values - each element being whitespace trimmed.
	 * If the value is not configured, the returned list will just be a 0 element list.
	 * 
	 * @return List of string values obtained for the configured key, from DirecTVConstants.
	 * @throws ExecutionHandlerException
	 */
	private List<String> getConstantValueList(String externalKey) 
		throws ExecutionHandlerException    	
	{
		// Setup the return list
		List<String> valueList = new ArrayList<String>();
		
		String csvString = DirecTVConstants.getString(externalKey);
		if (csvString == null)
		{
			csvString = "";
		}
		// Empty and whitespace-only entries are dropped, e.g. " a, ,b," gives [a, b]. An unset key
		// gives an empty list.
		String[] values = csvString.split(",");
		for (String value: values)
		{
			value = (value!=null) ? value.trim(): "";
			if (value.length() > 0)
			{
				valueList.add(value);
			}
		}
		return valueList;
	}

	/**
	 * Obtains the value from DirecTVConstants for the specified key.  If null returns an empty string.
	 * 
	 * @return String value of the DirecTVConstants value for the specified key, or empty string if 
	 * null.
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
