/*
 * Turns a '#'-separated search string into a map of search values. setParam and setParamName may
 * arrive in either order, and whichever comes second triggers setParamValues. That method pairs
 * the i-th value with the i-th name, looking up each name's type in the work-order search page
 * configuration. List and range values are split on commas into trimmed arrays; others are stored
 * as trimmed strings.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.common.StaticCodes;
import com.sysavio.workflow.web.page.Field;
import com.sysavio.workflow.web.page.Page;
import com.sysavio.workflow.web.page.PageConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class SearchForm extends BaseForm {
    private static final long serialVersionUID = 4525432349969809427L;
	private static final Logger logger = Logger.getLogger(SearchForm.class);
	/**
	 * Never cleared between parses, so keys from earlier calls stay unless they are overwritten.
	 */
	private HashMap<String, Object> searchData = new HashMap<String, Object>();
	private String[] paramNames;
	private String params;

	public HashMap<String, Object> getSearchData() {
		return searchData;
	}

	public void setSearchData(HashMap<String, Object> searchData) {
		this.searchData = searchData;
	}

	public void setParam(String param) throws Exception {
		logger.debug("Setting Param ----" + param);
		params = param;

		if (paramNames != null)
			setParamValues();

	}

	public void setParamName(String[] names) throws Exception {
		paramNames = names;
		if (params != null)
			setParamValues();
	}

	private void setParamValues() throws Exception {
		Page page = PageConfig.getInstance().getPage(StaticCodes.WORKORDER_SEARCH_PAGE);
		Field field;
		Iterator<Field> itr = page.getFields().iterator();

		HashMap<String, String> typeMap = new HashMap<String, String>();

		while (itr.hasNext()) {
			field = itr.next();
			typeMap.put(field.getAttribute("name"), field
					.getAttribute("paramType"));
		}

		// StringTokenizer skips empty tokens, so "a##b" yields two values and later values shift
		// onto earlier names. More values than names throws ArrayIndexOutOfBoundsException.
		StringTokenizer tokenizer = new StringTokenizer(params, "#");
		String val;
		String key;
		int i = 0;

		while (tokenizer.hasMoreTokens()) {
			val = tokenizer.nextToken();
			key = paramNames[i];

			// A name missing from the page fields makes typeMap.get return null, and this line
			// then throws NullPointerException. Example: "x#1, 5" with names status and span,
			// where span is a range field, stores "x" and {"1","5"}.
			if (typeMap.get(key).equals("list")
					|| typeMap.get(key).equals("range")) {
				StringTokenizer commaTokenizer = new StringTokenizer(val, ",");
				String[] vals = new String[commaTokenizer.countTokens()];
				int j = 0;
				while (commaTokenizer.hasMoreTokens()) {
					String token = commaTokenizer.nextToken();
					vals[j] = (token != null) ? token.trim() : "";
					j++;
				}
                searchData.put(key, vals);
			} else {
				searchData.put(key, val.trim());
			}

			i++;
		}
	}
}
