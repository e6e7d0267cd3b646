/*
 * Struts form bean that turns one '#'-separated search string into a map of search values for the
 * work-order search page. Values and names arrive through two setters in either order. Once both
 * are set, each value is matched by position to a name and stored in searchData as a trimmed
 * String. For fields whose configured paramType is "list" or "range", the value is instead stored
 * as a String[] split on commas.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.page.Field;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.util.PageConfigHelper;
import com.sysavio.workflow.web.util.WorkflowPageConfig;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class SearchForm extends BaseForm{


	private static final long serialVersionUID = 4525432349969809427L;
	private static final Logger logger = Logger.getLogger(SearchForm.class);
	
	
	private HashMap<String,Object> searchData = new HashMap<String,Object>();
	
	
	public HashMap<String, Object> getSearchData() {
		return searchData;
	}

	public void setSearchData(HashMap<String, Object> searchData) {
		this.searchData = searchData;
	}


	/**
	 * Contains the search parameters
	 */
	private String params;
	/**
	 * Contains the search parameters names
	 */
	private String[] paramNames;

	public void setParam(String param) throws Exception{
		logger.debug("Setting Param ----"+param);
		this.params=param;
		// Parsing waits until both values and names are present, so the two setters may be called
		// in either order; setting either again re-parses into the same map.
		if(paramNames != null){
			setParamValues();
		}
	}
	
	public void setParamName (String[] paramNames) throws Exception{
		this.paramNames = paramNames;
		if(params != null){
			setParamValues();
		}
	}
	
	/*
	 * Sets the value according to token param types
	 */
	private void setParamValues() throws Exception {
		Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper.getPageConfigFile());
		java.util.HashMap<String,String> typeMap = new HashMap<String,String>();
		// Maps each configured field name to its paramType, which decides below whether a value
		// stays whole or is split on commas.
		for(Field field: page.getFields()){
			typeMap.put(field.getAttribute("name"), field.getAttribute("paramType"));
		}
		// StringTokenizer skips empty segments, so "a##b" yields two tokens and the i-th remaining
		// token is paired with paramNames[i].
		StringTokenizer tokenizer = new StringTokenizer(params,"#");
		int i=0;
		
		while (tokenizer.hasMoreTokens()) {
            String val = tokenizer.nextToken();
            String key = paramNames[i];
            if(!typeMap.get(key).equals("list") && !typeMap.get(key).equals("range")){
            	searchData.put(key, val.trim());
            }
            else{
            	// For example, a range value " 1, 5" is stored as {"1", "5"}.
            	StringTokenizer comaTokenizer = new StringTokenizer(val,",");
        		String[] vals = new String[comaTokenizer.countTokens()];
        		
        		int j=0;
        		
        		while (comaTokenizer.hasMoreTokens()) {
        			String token= comaTokenizer.nextToken();
        			vals[j]= token==null ? "" : token.trim();
        			j++;
        		}
        		
        		searchData.put(paramNames[i], vals);        		
        	}
        	i++;            
        }
	}
}
