package com.sysavio.workflow.web.util;

import com.evtario.web.util.ReportWriter;
import com.sysavio.workflow.web.formbeans.BaseForm;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * This Class is the utility to export the data.
 */
public class ExportUtility {

	/**
	 * logger for logging
	 */
	private static final Logger log = Logger
			.getLogger(ExportUtility.class);

	private static final String FILE_NAME = "WorkFlowMessageResources";
	private static final String DEFAULT_HEADER = "Default";


	/**
	 * This method is export data in Excel format as specified.
	 * 
	 */
	public boolean exportDataToExcel(HttpServletRequest request,
			HttpServletResponse response, BaseForm baseForm,
			Collection<?> dataBeans) {
		String tableName = (request.getParameter("tableName") == null) ? "NO TABLE FOUND"
				: request.getParameter("tableName").toString();
		Table table = TableConfig.getInstance().getTable(tableName);
		return exportDataToExcel(request, response, table, baseForm,dataBeans);
	}

	/**
	 * This method is export data in Excel format as specified.
	 * 
	 * @param response
	 *            response the report is written to
	 * @param baseForm
	 *            form to get the sort criteria
	 * @param dataBeans
	 *            records to display.
	 */
	public boolean exportDataToExcel(HttpServletRequest request,
			HttpServletResponse response, Table table, BaseForm baseForm,
			Collection<?> dataBeans) {
		boolean isDataExported = false;
		// Any exception, including a null table or form or a missing resource bundle, is logged
		// and reported as false instead of propagating.
		try {
			String header = (request.getParameter("headerName") == null) ? DEFAULT_HEADER
					: request.getParameter("headerName").toString();
			log.debug("Header Name:" + header);
			// An empty sort column name is passed on as null, the same as an absent one.
			String sortBy = (baseForm.getSortingColumnName() == null || baseForm
					.getSortingColumnName().equals("")) ? null : baseForm
					.getSortingColumnName();
			log.debug("Sort By:" + sortBy);
			log.debug("records :" + dataBeans);
			Collection<Column> columns = table.getColumns();
			ArrayList<String> columnDisplayNamesList = new ArrayList<String>();
			ArrayList<String> methodNamesList = new ArrayList<String>();
			ArrayList<String> parameterList = new ArrayList<String>();
			
			// These zero-length arrays only fix the element type for toArray below, which returns
			// a new array of the list's size.
			String[] columnDisplayNames = new String[columnDisplayNamesList.size()];
			String[] methodNames = new String[methodNamesList.size()];
			String[] parameterNames = new String[parameterList.size()];

			HashMap<?, ?> map;
			
			ResourceBundle rbPaginationConstants = ResourceBundle
			.getBundle(FILE_NAME);

			for (Column column : columns) {
				// Skipped before any list is touched, so check box columns add no header, method
				// or parameter.
				if (column.getIsCheckBox()){
					// we don't want the check box column to be exported.
					continue;
				}
				map = column.getColumnAttributesMap();
				Object columnName = map.get("ColumnName");
				String columnDisplayName = (columnName == null) ? null : columnName.toString();
				if (columnDisplayName == null) {
					columnDisplayName = "";
				}
				
				// getString throws when the key is missing, so the configured name is kept as the
				// header.
				try {
					columnDisplayName = rbPaginationConstants.getString(columnDisplayName);
				} catch (Exception e) {
					log.debug(new StringBuilder("Key : ").append(columnDisplayName).
							append(" not found in resource bundle. Using the column name as-is.").toString(), e);
				}
				
				// Add the column display name as taken from the table
				// configuration file. A column with neither MethodName nor ParmValue has no data,
				// so it gets no header.
				if (map.get("MethodName") != null || map.get("ParmValue") != null)
					columnDisplayNamesList.add(columnDisplayName);
				
				// methodNamesList and parameterList always grow together, so their entries stay
				// matched index by index.
				if (map.get("MethodName") == null) {
					if (map.get("ParmValue") != null) {
						// Add the value specified as "ParmValue" directly to
						// the output rather than trying to call a bean method.
						methodNamesList.add("paramValue");
						parameterList.add(map.get("ParmValue").toString());
					}
				} else {
					methodNamesList.add(map.get("MethodName").toString());
					// The empty parameter keeps parameterList aligned with methodNamesList for
					// bean-method columns.
					parameterList.add("");
				}
			}
			columnDisplayNames = (String[]) columnDisplayNamesList
					.toArray(columnDisplayNames);
			methodNames = (String[]) methodNamesList.toArray(methodNames);
			parameterNames = (String[]) parameterList
					.toArray(parameterNames);

			ReportWriter.generateReport(response, "Excel",
					header, null, sortBy, columnDisplayNames,
					methodNames, parameterNames, dataBeans);
			// Set only after generateReport returns without an exception.
			isDataExported = true;
		} catch (Exception e) {
			log.error(new StringBuilder("Exception happened while exporting to Excel :").
					append(e).toString(),e);
			isDataExported = false;
		}
		return isDataExported;
	}
}
