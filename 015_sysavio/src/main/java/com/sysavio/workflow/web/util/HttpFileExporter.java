/*
 * Writes a tabular result set as a CSV download through CSVReportWriter by building three parallel
 * lists: header text, the accessor or marker to apply to each data bean, and an argument per
 * column. Columns come either from a Table configuration, looked up by the request's tableName
 * parameter, or from an explicit map of bundle key to method name. Header texts are resolved
 * through the named resource bundle. Each public overload returns false after logging if anything
 * throws, and true once the report has been generated.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.web.formbeans.BaseForm;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;

public class HttpFileExporter {
	
	private final static Logger logger = new TitleWoContextLogger(Logger.getLogger(HttpFileExporter.class));
	
	/**
	 * Delegates with no filters, so the tableName lookup below decides the columns.
	 */
	public boolean exportDataToExcel(HttpServletRequest request, HttpServletResponse response,
			BaseForm baseForm, Collection<?> dataBeans, String propertiesFileName) {
		return exportDataToExcel(request, response, baseForm, dataBeans,
				(String[][]) null, propertiesFileName);
	}
	
	public boolean exportDataToExcel(HttpServletRequest request, HttpServletResponse response,
			BaseForm baseForm, Collection<?> dataBeans, String[][] filters, String propertiesFileName) {
		// A request without tableName is looked up under the literal name NO TABLE FOUND.
		String tableName = request.getParameter("tableName") == null ? "NO TABLE FOUND": request.getParameter("tableName").toString();
		Table table = TableConfigLoader.getConfigTable(tableName);
		return exportDataToExcel(request, response, table, baseForm, dataBeans, filters, propertiesFileName);
	}

	public boolean exportDataToExcel(HttpServletRequest request, HttpServletResponse response,
			Table table, BaseForm baseForm, Collection<?> dataBeans, String[][] filters, String propertiesFileName) {
		try {
			String sortBy = baseForm.getSortingColumnName() != null &&
					!baseForm.getSortingColumnName().equals("") ? baseForm.getSortingColumnName() : null;
			Collection<Column> columns = table.getColumns();
	        HashMap<?,?> map;
	        String columnDisplayName;
	        ArrayList<String> columnDisplayNamesList = new ArrayList<String>();
	        ArrayList<String> methodNamesList = new ArrayList<String>();
	        ArrayList<String> parameterList = new ArrayList<String>();
	        ResourceBundle rbPaginationConstants = ResourceBundle.getBundle(propertiesFileName);
	        
	        // The three lists must stay index-aligned: each column adds an entry to all three or
	        // to none, because the header condition matches the method/argument condition.
	        for (Column column : columns) {
	        	if (!column.getIsCheckBox()) { //Do not include the checkbox column in export
	        		map = column.getColumnAttributesMap();
				
	        		columnDisplayName = map.get("ColumnName") == null ? null : map.get("ColumnName").toString();
	        		if (columnDisplayName == null) {
	        			columnDisplayName = "";
	        		}
	        		try {
	        			// A missing bundle key throws, is caught below, and leaves the raw
	        			// ColumnName (or an empty string) as the header.
	        			columnDisplayName = rbPaginationConstants.getString(columnDisplayName);
	        		} catch (Exception ex) {
	        			logger.debug("Key : " + columnDisplayName + " not found in resource bundle. Using the column name as-is.", ex);
	        		}
	        		// A column with neither MethodName nor ParmValue has no data, so it gets no header.
	        		if (map.get("MethodName") != null || map.get("ParmValue") != null) {
	        			columnDisplayNamesList.add(columnDisplayName);
	        		}
				
	        		// MethodName takes precedence: {ColumnName: col.id, MethodName: getId} adds
	        		// method getId with an empty argument, while {ColumnName: col.note, ParmValue:
	        		// N/A} adds the marker paramValue with argument N/A.
	        		if (map.get("MethodName") == null) {
	        			if (map.get("ParmValue") != null) {
	        				methodNamesList.add("paramValue");
	        				parameterList.add(map.get("ParmValue").toString());
	        			}
	        		} else {
	        			methodNamesList.add(map.get("MethodName").toString());
	        			parameterList.add("");
	        		}
	        	} //end if this is not a checkbox
	        }
			
			// Receives headers, methods and arguments in the table's column order, together with
			// the beans as given.
			CSVReportWriter.generateReport(response, columnDisplayNamesList,
					methodNamesList, parameterList, dataBeans);
		} catch (Exception ex) {
			logger.error("Exception happened while exporting to CSV: " + ex,ex);
			return false;
		}
		return true;
	}
	
	
	public boolean exportDataToExcel(HttpServletRequest request, HttpServletResponse response,
			ActionForm form, List<?> records, ListPager pager, Map<String, String> mapColumn, String propertiesFileName) {
		try {
	        String columnDisplayName;
	        ArrayList<String> columnDisplayNamesList = new ArrayList<String>();
	        ArrayList<String> methodNamesList = new ArrayList<String>();
	        ArrayList<String> parameterList = new ArrayList<String>();
	        ResourceBundle rbPaginationConstants = ResourceBundle.getBundle(propertiesFileName);
	        String columnName;
	        
	        // Column order is whatever order mapColumn's key set iterates in.
	        for (Iterator<String> iterator = mapColumn.keySet().iterator(); iterator.hasNext();) {
	        	columnName = iterator.next();
	        	// getString throws before any add when the key is missing, so such a column is
	        	// left out of all three lists and not exported at all.
	        	try {
		        	columnDisplayName = rbPaginationConstants.getString(columnName);
		        	
		        	columnDisplayNamesList.add(columnDisplayName);
					methodNamesList.add(mapColumn.get(columnName));
					parameterList.add("");
	        	} catch (Exception ex) {
	        		logger.debug("Key : " + columnName + " not found in resource bundle. Using the column name as-is.", ex);
	        	}
	        }
			CSVReportWriter.generateReport(response, columnDisplayNamesList,
					methodNamesList, parameterList, records);
		} catch (Exception ex) {
			logger.error("Exception happened while exporting to CSV: " + ex, ex);
			return false;
		}
		return true;
	}
	

}
