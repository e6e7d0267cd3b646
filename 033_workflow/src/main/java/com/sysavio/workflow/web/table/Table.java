/*
 * Groups a table's id, default sort settings, action path and default column width with its
 * ordered Column list. Columns can be found in that list by display name or by sorting name. Both
 * lookups scan in list order and return the first match, or null when nothing matches.
 */
package com.sysavio.workflow.web.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String id;

	private String defaultSortingColumn;

	private String defaultSortingOrder;

	private String defaultColumnWidth;

	private String actionPath;

	/**
	 * Starts empty, so the lookups work before setColumns is called. setColumns replaces the list
	 * reference rather than copying into it.
	 */
	private List<Column> columns = new ArrayList<Column>();

	public String getActionPath()
	{
		return this.actionPath;
	}

	public void setActionPath(String actionPath)
	{
		this.actionPath = actionPath;
	}

	public String getDefaultSortingColumn()
	{
		return this.defaultSortingColumn;
	}

	public void setDefaultSortingColumn(String defaultSortingColumn)
	{
		this.defaultSortingColumn = defaultSortingColumn;
	}

	public String getDefaultSortingOrder()
	{
		return this.defaultSortingOrder;
	}

	public void setDefaultSortingOrder(String defaultSortingOrder)
	{
		this.defaultSortingOrder = defaultSortingOrder;
	}

	public String getId()
	{
		return this.id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public List<Column> getColumns()
	{
		return this.columns;
	}

	public void setColumns(List<Column> columns)
	{
		this.columns = columns;
	}

	public String getDefaultColumnWidth()
	{
		return this.defaultColumnWidth;
	}

	public void setDefaultColumnWidth(String defaultColumnWidth)
	{
		this.defaultColumnWidth = defaultColumnWidth;
	}
	
	public Column getColumn(String name)
	{
		for (Column column : this.columns)
		{
			// name.equals is called first, so a null name throws NullPointerException, while a
			// column whose ColumnName is null simply fails to match.
			if (name.equals(column.getColumnName()))
			{
				return column;
			}
		}
		
		return null;
	}
	
	public Column getColumnBySortName(String name)
	{
		for (Column column : this.columns)
		{
			// Same rule for sorting names: a null argument throws, and a column without
			// SortingColumnName is passed over.
			if (name.equals(column.getSortingColumnName()))
			{
				return column;
			}
		}
		
		return null;
	}
}
