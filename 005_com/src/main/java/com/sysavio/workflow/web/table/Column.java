/*
 * Holds the settings of one table column as a serializable map of string attributes. Its typed
 * getters each read one fixed key, such as Width or Url, from that map. The getIs methods turn the
 * presence or the content of a key into a boolean.
 */
package com.sysavio.workflow.web.table;

import java.io.Serializable;
import java.util.HashMap;

public class Column implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Keys are the child element names that TableConfig reads for a column, and values are their
	 * text, e.g. Width maps to "20%".
	 */
	private HashMap<String, String> columnAttributesMap = new HashMap<String, String>();

	public String getColumnAttribute(String key) {
		return (String) columnAttributesMap.get(key);		
	}
	public void setColumnAttribute(String key, String value) {
		columnAttributesMap.put(key, value);	
	}
	/**
	 * Hands out the live map, so changes made through it change this column too.
	 */
	public HashMap<String, String> getColumnAttributesMap() {
		return columnAttributesMap;
	}
	public void setColumnAttributesMap(HashMap<String, String> columnAttributesMap) {
		this.columnAttributesMap = columnAttributesMap;
	}
	
	public String getMethodName() {
		return getColumnAttribute("MethodName");
	}
	public String getWidth() {
		return getColumnAttribute("Width");
	}
	public String getColumnName() {
		return getColumnAttribute("ColumnName");
	}
	public String getParameter() {
		return getColumnAttribute("ParmValue");
	}
	public String getSortingColumnName() {
		return getColumnAttribute("SortingColumnName");
	}
	
	/**
	 * A checkbox column is one whose ColumnName is exactly "check"; a missing name gives false.
	 */
	public boolean getIsCheckBox() {
		return "check".equals(getColumnName());
	}	
	public boolean getIsUrl() {
		// Only the presence of the key counts, so even an empty Url value makes this true.
		if (null != getColumnAttribute("Url")) {
			return true;
		}
		return false;
	}
	
	public String getUrl() {
		return getColumnAttribute("Url");
	}
	
	public boolean getIsUrlProperty() {
		if (null != getColumnAttribute("UrlProperty")) {
			return true;
		}
		return false;
	}

	public String getUrlProperty() {
		return getColumnAttribute("UrlProperty");
	}
	
	public boolean getIsCollection() {
		if (null != getColumnAttribute("Collection")) {
			return true;
		}
		return false;
	}
	
	public String getCollection() {
		return getColumnAttribute("Collection");
	}
	
	public String getSortingProperty() {
		return getColumnAttribute("SortingProperty");
	}
	
	/**
	 * Defaults to true when IsResource is absent or blank; otherwise Boolean.parseBoolean decides,
	 * so "TRUE" gives true but "yes" gives false.
	 */
	public boolean getIsResource() {
		String isResourceStr = getColumnAttribute("IsResource");	
		boolean isResource = true;		
		if (null != isResourceStr && isResourceStr.trim().length() > 0) {
			isResource = Boolean.parseBoolean(isResourceStr);
		}
		return isResource;
	}

}
