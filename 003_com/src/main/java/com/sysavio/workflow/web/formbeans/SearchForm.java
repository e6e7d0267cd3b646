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
	/**
	 * Define logger
	 */
	private static final Logger logger = Logger.getLogger(SearchForm.class);

	/**
	 * A sparse map that contains the parameter names as key and the parameter
	 * values as values Example if the search page has 3 parameters (Name of the
	 * work Order, Status of the work Order, Date of the Work Order then a
	 * typical searchData is
	 * workOrderName=AssetLoad/status=Active/creationDate=10/14/2006
	 */
	private HashMap<String, Object> searchData = new HashMap<String, Object>();

	private String[] paramNames;

	private String params;

	public HashMap<String, Object> getSearchData()
	{
		return searchData;
	}

	public void setSearchData(HashMap<String, Object> searchData)
	{
		this.searchData = searchData;
	}

	
	/**
	 * The parameter text and the names can arrive in either order. Values are parsed only once
	 * both are present, and every later call to either setter parses them again.
	 */
	public void setParam(String param) throws Exception
	{
		logger.debug("Setting Param ----"+param);
		params = param;
		
		if (paramNames != null)
		{
			setParamValues();
		}
	}
	

	public void setParamName(String[] names) throws Exception
	{
		paramNames = names;
		
		if (params != null)
		{
			setParamValues();
		}
	}
	
	
	
	/**
	 * Reads the field types from the work order search page config on every call. Each submitted
	 * name must match a configured field, or the type lookup yields null.
	 */
	private void setParamValues() throws Exception
	{
		Page page = WorkflowPageConfig.getInstance().getPage(
				StaticCodes.WORKORDER_SEARCH_PAGE, PageConfigHelper
						.getPageConfigFile());

		HashMap<String, String> typeMap = new HashMap<String, String>();
		for (Field field : page.getFields())
		{
			typeMap.put(field.getAttribute("name"), field
					.getAttribute("paramType"));
		}

		logger.debug("Input "+params);
		
		
		// Splits on the literal sequence "|/-". The first token is skipped, and token i+1 belongs
		// to paramNames[i]. For example, "|/-Asset|/-Active" gives ["", "Asset", "Active"], so the
		// first name gets "Asset" and the second gets "Active". Trailing empty values are dropped
		// by split.
		String[] tokens = params.split("\\|/-");
		
		for(int i=0;i<tokens.length-1;i++)
		{
			String key = paramNames[i];
			String val = tokens[i+1];
			
			// 'list' and 'range' parameters carry comma-separated values

			if ((typeMap.get(key).equals("list"))
					|| (typeMap.get(key).equals("range")))
			{
				// StringTokenizer skips empty pieces, so "a, ,b" gives ["a", "", "b"] but "a,,b"
				// gives ["a", "b"].
				StringTokenizer commaTokenizer = new StringTokenizer(val, ",");
				String[] vals = new String[commaTokenizer.countTokens()];
				int j = 0;
				while (commaTokenizer.hasMoreTokens())
				{
					String token = commaTokenizer.nextToken();
					vals[j] = token == null ? "" : token.trim();
					j++;
				}

				// put replaces any earlier value for the key. Keys from a previous parse that are
				// absent now are kept.
				searchData.put(key, vals);
			}

			else
			{

				searchData.put(key, val.trim());
			}
			
		}
	}
	


	
}
