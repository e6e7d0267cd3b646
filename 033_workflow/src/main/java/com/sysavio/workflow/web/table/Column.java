/*
 * Holds one table column as a string-to-string attribute map, with typed getters that each read
 * one fixed key from that map. Flag getters such as getIsUrl report only whether a key is present,
 * getIsCheckBox compares the column name, and getTitleSection and getPermission turn an absent
 * value into an empty string.
 */
package com.sysavio.workflow.web.table;

import java.io.Serializable;
import java.util.HashMap;

public class Column implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Filled by setColumnAttribute or replaced whole by setColumnAttributesMap. The map is held by
	 * reference, so callers that kept the map see later changes made through this column.
	 */
	private HashMap<String, String> columnAttributesMap;
	
	public Column()
	{
		this.columnAttributesMap = new HashMap<String, String>();
	}
	
	public String getColumnAttribute(String key)
	{
		return this.columnAttributesMap.get(key);
	}
	public void setColumnAttribute(String key, String value)
	{
		this.columnAttributesMap.put(key, value);
	}
	public HashMap<String, String> getColumnAttributesMap()
	{
		return this.columnAttributesMap;
	}

	public void setColumnAttributesMap(HashMap<String, String> columnAttributesMap)
	{
		this.columnAttributesMap = columnAttributesMap;
	}

	public String getMethodName()
	{
		return getColumnAttribute("MethodName");
	}

	public String getWidth()
	{
		return getColumnAttribute("Width");		
	}

	public String getColumnName()
	{
		return getColumnAttribute("ColumnName");
	}

	public String getParameter()
	{
		return getColumnAttribute("ParmValue");
	}

	public String getSortingColumnName()
	{
		return getColumnAttribute("SortingColumnName");
	}


	/**
	 * True only when ColumnName is exactly "check". A null name gives false, because equals is
	 * called on the literal.
	 */
	public boolean getIsCheckBox()
	{
		return "check".equals(getColumnName());
	}

	public boolean getIsUrl()
	{
		return getColumnAttribute("Url") != null;
	}

	public String getUrl()
	{
		return getColumnAttribute("Url");
	}

	public boolean getIsUrlProperty()
	{
		return getColumnAttribute("UrlProperty") != null;
	}

	public String getUrlProperty()
	{
		return getColumnAttribute("UrlProperty");
	}

	public boolean getIsCollection()
	{
		return getColumnAttribute("Collection") != null;
	}

	public String getCollection()
	{
		return getColumnAttribute("Collection");
	}

	public String getSortingProperty()
	{
		return getColumnAttribute("SortingProperty");
	}

	public String getTitleSection()
	{
		String sectionName = getColumnAttribute("TitleSection");
		
		return sectionName == null ? "" : sectionName;
	}

	/**
	 * Defaults to true, and only a non-blank IsResource value overrides it. Boolean.parseBoolean
	 * turns anything but "true", ignoring case, into false, so "yes" gives false.
	 */
	public boolean getIsResource()
	{
		boolean isResource = true;
		
		String value = getColumnAttribute("IsResource");
		if (value != null && value.trim().length() > 0)
		{
			isResource = Boolean.parseBoolean(value);
		}
		
		return isResource;
	}

	public String getPermission()
	{
		String permission = getColumnAttribute("Permission");
		return permission == null ? "" : permission;
	}
}
