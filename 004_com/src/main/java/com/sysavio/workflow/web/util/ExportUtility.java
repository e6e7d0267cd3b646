/*
 * Builds the column layout for exporting one configured table and hands it, with the caller's
 * records, to ReportWriter with output type "Excel". exportDataToExcel reads the header and table
 * name from request parameters and the sort column from the form. It maps each configured column
 * to a display label, a method or parameter column name, and a parameter value. The public fields
 * hold that state between steps and keep it after the call, so a reused instance keeps its last
 * header. Any exception is logged and reported as a false return instead of being thrown.
 */
package com.sysavio.workflow.web.util;

import com.evtario.web.util.ReportWriter;
import com.sysavio.workflow.web.formbeans.BaseForm;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/***
 * 
 * ExportUtilities Class for generating exportable data.  
 * It is common for data displayed in plain HTML view and also 
 * in exported data.
 *
 */

public class ExportUtility {
	public String outputType = null;
	public String header = "Default";
	public String[][] filterBy = null;
	public String sortBy = null;
	public Collection records = null;
	public String[] columnDisplayNames = null;
	public String[] columnNames = null;
	public String[] parameterNames = null;
	private static final Logger log = Logger.getLogger(ExportUtility.class);
	private static String FILE_NAME = "WorkFlowMessageResources";
	/**
	 * 
	 * @param request
	 * @param response
	 * @param baseForm
	 * @param dataBeans
	 * @return
	 * This exports the data into Excel Format in the browser in the form of excel sheets. 
	 * Uses reportWriter for generating data in the excel format.
	 */
	public boolean exportDataToExcel(HttpServletRequest request, HttpServletResponse response, BaseForm baseForm, Collection dataBeans){
		boolean executionStatus = true;
		
		try {
			this.outputType = "Excel";
			
			// A non-null headerName parameter replaces the header; otherwise the current field
			// value stays, which is "Default" on a fresh instance.
			this.header = request.getParameter("headerName")==null?this.header:request.getParameter("headerName").toString();
			log.debug("Header Name:" + this.header);
			
			// Null and empty sorting column names both become null.
			this.sortBy = baseForm.getSortingColumnName() == null|| baseForm.getSortingColumnName().equals("") ? null : baseForm.getSortingColumnName();
			log.debug("Sort By:" + this.sortBy);
	
			this.records = dataBeans;
			log.debug("records :" +this.records);
			
			// A missing tableName is looked up under a placeholder key; if that lookup yields
			// null, getColumns throws and the outer catch returns false.
			String tableName = request.getParameter("tableName") == null ? "NO TABLE FOUND" : request.getParameter("tableName").toString();
	
			Table table = TableConfig.getInstance().getTable(tableName);
			
			Collection<Column> columnCollections = table.getColumns();
			
			int index = 0;
			ArrayList<String> columnDisplayNamesList = new ArrayList<String>();
			ArrayList<String> columnNamesList = new ArrayList<String>();
			ArrayList<String> parameterList = new ArrayList<String>();
			ResourceBundle rbPaginationConstants = ResourceBundle.getBundle(FILE_NAME);
			for (Column column: columnCollections) {
				String ColumnValue = "";
				boolean skip = false;
				HashMap map = column.getColumnAttributesMap();
				
				try {
					// A column with no ColumnName attribute is looked up under an empty key; a key
					// missing from the bundle makes getString throw, and the column is skipped.
					ColumnValue = rbPaginationConstants.getString(map.get("ColumnName")==null?"":map.get("ColumnName").toString());
				} catch ( Exception ex ) {
					log.error("Key Not Found" + ex);
					skip = true;
				}
				// Each kept column adds exactly one entry to each of the three lists, so index i
				// in all three describes the same column. For example, MethodName "getId" gives
				// ("getId", ""), while ParmValue "X" with no method gives ("paramValue", "X").
				// MethodName wins when both are set.
				if (!skip && (map.get("MethodName") != null || map.get("ParmValue") != null)) {
					columnDisplayNamesList.add(ColumnValue);
					
					if (map.get("MethodName") == null) {
						if (map.get("ParmValue") != null) {
							columnNamesList.add("paramValue");
							parameterList.add(map.get("ParmValue").toString());
						}
					} else {
						
						columnNamesList.add(map.get("MethodName").toString());
						parameterList.add("");
					}
					index++;
				}
			}
			
			this.columnDisplayNames = this.populateStringArrays(columnDisplayNamesList);
			
			this.columnNames = this.populateStringArrays(columnNamesList);
			
			this.parameterNames = this.populateStringArrays(parameterList);
			
		    ReportWriter.generateReport(response, this.outputType, this.header, this.filterBy, this.sortBy, this.columnDisplayNames, this.columnNames, this.parameterNames, this.records);
		}
		catch (Exception ex ){
			executionStatus = false;
			log.error("Exception happened while exporting to Excel :" + ex,ex);
		}
		
		return executionStatus ;
		
	}
	
	/**
	 * Copies the list into a String array in iteration order; an empty list gives a zero-length
	 * array, and a non-String element throws ClassCastException.
	 */
	private String[] populateStringArrays(ArrayList arrayList){
		String[] modifiedString = new String[arrayList.size()];
		
		int index = 0;
		for (Iterator iter = arrayList.iterator(); iter.hasNext();) {
			modifiedString[index] = (String)iter.next();
			index++;
		}
		
		return modifiedString ;
	}
	
}
