/*
 * Turns a delimited parameter string and a matching array of parameter names into searchData
 * entries. The paramType of each field on the work order search page decides whether an entry
 * becomes a single trimmed string or an array of comma-split values. Parsing runs as soon as both
 * setParam and setParamName have been called, in either order.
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

public class SearchForm extends BaseForm
{

   
    private static final long serialVersionUID = 4525432349969809427L;
    private static final Logger logger = Logger.getLogger(SearchForm.class);
    
    private HashMap<String,Object> searchData = new HashMap<String,Object>();
    private String[] paramNames;
    private String params;
    private String savedSearch;
    
  
    public HashMap<String, Object> getSearchData()
    {
        return searchData;
    }
    public void setSearchData( HashMap<String, Object> searchData )
    {
        this.searchData = searchData;
    }
    
    public void setParam(String param) throws Exception {
        logger.debug("Setting Param ----" +param);
        // Parses here only if the names were already set; otherwise setParamName triggers it, and
        // setting either value again parses once more into the same map.
        params = param;   
        if ( paramNames != null)
            setParamValues();
    }
    
    public void setParamName(String[] names) throws Exception {
        paramNames = names;
        if (params != null)
            setParamValues();        
    }
    
    public String getSavedSearch()
    {
        return savedSearch;
    }
    
    public void setSavedSearch(String saved)
    {
        savedSearch = saved;
    }
    
    private void setParamValues() throws Exception {
        Page page = WorkflowPageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE, 
                PageConfigHelper.getPageConfigFile());
        HashMap<String,String> typeMap = new HashMap<String,String>();
        for (Field field : page.getFields()) {
            typeMap.put(field.getAttribute("name"), field.getAttribute("paramType"));
        }
        
        logger.debug("Input " +params);
        
        // The pattern matches the literal separator "|/-", and the text before the first separator
        // is skipped, so value i+1 belongs to name i. For example, "|/-a|/-b,c" with names n1 and
        // n2 gives n1 the value "a" and n2 the value "b,c", or {"b","c"} when n2 is a list or
        // range field. Trailing empty values are dropped by split.
        String[] tokens = params.split("\\|/-");
        for (int i=0; i<tokens.length-1; i++) {
            String key = paramNames[i];
            String val = tokens[i+1];
            // Every name must be a field on the search page; an unknown name yields a null type
            // here and a NullPointerException.
            if (typeMap.get(key).equals("list") || typeMap.get(key).equals("range")) {
                StringTokenizer commaTokenizer = new StringTokenizer(val,",");
                String[] vals = new String[commaTokenizer.countTokens()];
                int j=0;
                while (commaTokenizer.hasMoreTokens()) {
                    String token = commaTokenizer.nextToken();
                    vals[j] = (token == null) ? "" : token.trim(); // clean out potential white space
                    j++;
                }
                searchData.put(key, vals);
            }
            else {
                searchData.put(key, val.trim());
            }
        }
    }
    
 
}
