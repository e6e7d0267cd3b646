/*
 * Holds one configured table: its id, default sort column and order, default column width, action
 * path and an ordered list of columns. The lookups scan that list from the front and return the
 * first column whose name matches, or null when none does.
 */
package com.sysavio.workflow.web.table;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Table implements Serializable {

  private static final long serialVersionUID = 1L;
	  
  private String  id;
  private String  defaultSortingColumn;
  private String  defaultSortingOrder;
  private String  defaultColumnWidth;
  private String  actionPath;

  /**
   * Filled in document order by TableConfig and then replaced as a whole by TableExtensionBuilder
   * once extension columns are expanded.
   */
  private List<Column> columns = new ArrayList<Column>();

  public String getActionPath() {
	  return actionPath;
  }
  public void setActionPath(String actionPath) {
	  this.actionPath = actionPath;
  }
  public String getDefaultSortingColumn() {
	  return defaultSortingColumn;
  }
  public void setDefaultSortingColumn(String defaultSortingColumn) {
	  this.defaultSortingColumn = defaultSortingColumn;
  }
  public String getDefaultSortingOrder() {
	  return defaultSortingOrder;
  }
  public void setDefaultSortingOrder(String defaultSortingOrder) {
	  this.defaultSortingOrder = defaultSortingOrder;
  }
  public String getId() {
	  return id;
  }
  public void setId(String id) {
	  this.id = id;
  }
  /**
   * Returns the live list, so callers that edit it change this table.
   */
  public List<Column> getColumns() {
	  return columns;
  }
  public void setColumns(List<Column> columns) {
	  this.columns = columns;
  }
  public String getDefaultColumnWidth() {
	  return defaultColumnWidth;
  }
  public void setDefaultColumnWidth(String defaultColumnWidth) {
	  this.defaultColumnWidth = defaultColumnWidth;
  }
  
  /**
   * name must not be null, since equals is called on it; columns with no ColumnName never match.
   */
  public Column getColumn(String name) {
	for (Column column: columns) {
	  if (name.equals(column.getColumnName())) {
		return column;
	  }
	}
	return null;
  }
  
  /**
   * Same first-match scan as getColumn, but compares against SortingColumnName.
   */
  public Column getColumnBySortName(String name) {
	for (Column column: columns) {
	  if (name.equals(column.getSortingColumnName())) {
		return column;
	  }
	}
	return null;
  }	    
	
}
