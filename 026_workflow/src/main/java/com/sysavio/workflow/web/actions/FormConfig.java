/*
 * Builds three lookups from a Page's field definitions: the ordered parameter names, an initial
 * search map of blank values, and each field's param type. The constructor fills all three from
 * page.getFields(), and the getters return those stored maps and arrays. getField is different: it
 * reads the page's field map on every call.
 */
package com.sysavio.workflow.web.actions;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.sysavio.workflow.web.page.Field;
import com.sysavio.workflow.web.page.Page;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FormConfig {
	
	private Page page;
	private String[] paramNames;
	private Map<String, Object> searchMap;
	private HashMap<String, String> fieldTypes = new HashMap<String, String>();
	
	public FormConfig(Page page){
		this.page = page;
		// initParamNames is given the page as an argument, but initSearchMap and initFieldTypes
		// read the field, so the assignment above must come first.
		initParamNames(page);
		initSearchMap();
		initFieldTypes();
	}
	
	/**
	 * @return the param type of each field, keyed by field name
	 */
	public Map<String, String> getFieldTypes() {
		return fieldTypes;
	}

	public Map<String, Object> getInitSearchMap(){
		return searchMap;
	}
	
	public String[] getParamNames() {
		return paramNames;
	}

	private void initSearchMap() {
		searchMap = Maps.newHashMap();
		Object value = "";

		for (Field field:page.getFields()) {
			value = "";
			// List and range fields start as an empty String array and every other field as an
			// empty string. Entries are keyed by the "name" attribute, so when two fields share a
			// name, the later field's value is kept.
			if(isListType(field) || isRangeType(field)) {
				value = new String[]{};
			}
			searchMap.put(field.getAttribute("name"), value);
		}
	}
	
	private void initFieldTypes() {
		// This replaces the map created in the field initializer.
		fieldTypes = new HashMap<String, String>();
		for (Field field:page.getFields()) {
			fieldTypes.put(field.getAttribute("name"), field.getAttribute("paramType"));
		}
	}

	/**
	 * Column "1" fields come first, then column "2" fields, each group in page order. Fields with
	 * any other column or a blank column are left out. Example: a(col "2"), b(col "1"), c(col " 1
	 * ") gives [b, c, a].
	 */
	private void initParamNames(Page page) {
		List<String> names = Lists.newArrayList();
		filterFieldByColumn(page, names, "1");
		filterFieldByColumn(page, names, "2");
		paramNames = names.toArray(new String[names.size()]);
	}

	private void filterFieldByColumn(Page page, List<String> names,
			String columnNumber) {
		for (Field field : page.getFields()) {
			if (field != null
					&& columnNumber.equals(StringUtils.trimToEmpty(field
							.getColumn()))) {
				names.add(field.getName());
			}
		}
	}
	
	public boolean isRangeType(Field field){
		// The match is exact and case-sensitive, so "Range" is not a range type.
		return field.getAttribute("paramType").equals("range");
	}
	
	public boolean isListType(Field field){
		return field.getAttribute("paramType").equals("list");
	}
	
	public Field getField(String key){
		return page.getFieldsMap().get(key);
	}
}
