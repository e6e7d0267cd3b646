/*
 * Exports a collection of beans to an Excel response. A configured Table's columns are turned into
 * parallel arrays of header text, accessor names and parameter values for
 * ReportWriter.generateReport. The first overload resolves the table named by the request's
 * tableName parameter from the configuration file, and the second does the conversion. Failures
 * are logged and reported as false rather than thrown.
 */
package com.sysavio.workflow.web.util;

import com.evtario.web.util.ReportWriter;
import com.sysavio.workflow.web.formbeans.BaseForm;
import com.sysavio.workflow.web.table.Column;
import com.sysavio.workflow.web.table.Table;
import com.sysavio.workflow.web.table.TableConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExportUtility {

	private static final Logger log = Logger.getLogger(ExportUtility.class);

	private static final String DEFAULT_HEADER = "Default";

	public boolean exportDataToExcel(HttpServletRequest request,
			HttpServletResponse response, BaseForm baseForm,
			Collection<?> dataBeans, File configFile, String propertiesFileName) {
		// A missing tableName parameter uses a placeholder id. If no table matches, getTable
		// returns null, the second overload fails on table.getColumns, and its catch turns that
		// into false.
		String tableName = (request.getParameter("tableName") == null) ? "NO TABLE FOUND"
				: request.getParameter("tableName").toString();
		Table table = TableConfig.getInstance().getTable(tableName, configFile);
		return exportDataToExcel(request, response, table, baseForm, dataBeans, propertiesFileName);
	}

	public boolean exportDataToExcel(HttpServletRequest request,
			HttpServletResponse response, Table table, BaseForm baseForm,
			Collection<?> dataBeans, String propertiesFileName)
	{
		try
		{

			String header = (request.getParameter("headerName") == null) ? DEFAULT_HEADER
					: request.getParameter("headerName").toString();
			log.debug("Header Name:" + header);

			// An empty sorting column name is passed on as null.
			String sortBy = ((baseForm.getSortingColumnName() != null) && (!baseForm
					.getSortingColumnName().equals(""))) ? baseForm
					.getSortingColumnName() : null;
			log.debug("Sort By:" + sortBy);
			log.debug("records :" + dataBeans);

			Collection<Column> columns = table.getColumns();

			ArrayList<String> columnDisplayNamesList = new ArrayList<String>();
			ArrayList<String> methodNamesList = new ArrayList<String>();
			ArrayList<String> parameterList = new ArrayList<String>();
			// ADDING THIS FOR INTERNATIONALIZATION
	         ResourceBundle rbPaginationConstants = ResourceBundle.getBundle(propertiesFileName);


			// Checkbox columns are skipped. For every other column with MethodName or ParmValue,
			// the header, method and parameter lists each grow by one, so index i in every array
			// describes the same output column.
			for (Column column : columns)
			{
				if (column.getIsCheckBox())
					continue;
					HashMap<?, ?> map = column.getColumnAttributesMap();
					String columnDisplayName = (map.get("ColumnName") == null) ? null
							: map.get("ColumnName").toString();
			         if (columnDisplayName == null)
			              columnDisplayName = "";

				// FETCH STRING FROM RESOURCE BUNDLE
			         try
			         {
			         // Column names act as keys into the propertiesFileName bundle. A missing key
			         // leaves the raw name as the header.
			         columnDisplayName =  rbPaginationConstants.getString(columnDisplayName);
			         }catch(Exception ex)
			         {
			        	 log.debug("Key : "+columnDisplayName+" not found in resource bundle. Using the column name as-is.", ex);
			         }
			         // A column with neither MethodName nor ParmValue has no data, so it gets no header.
			         if (map.get("MethodName") != null || map.get("ParmValue") != null)
			        	 columnDisplayNamesList.add(columnDisplayName);

					// MethodName takes precedence and comes with an empty parameter.
					// ParmValue-only columns get the fixed accessor "paramValue" plus the
					// parameter value. Example: {ColumnName=Status, ParmValue=state} yields header
					// Status, method paramValue and parameter state.
					if (map.get("MethodName") == null) {
						if (map.get("ParmValue") != null) {
							methodNamesList.add("paramValue");
							parameterList.add(map.get("ParmValue").toString());

						}
					} else
					{
						methodNamesList.add(map.get("MethodName").toString());
						parameterList.add("");
					}

			}

			String[] columnDisplayNames = columnDisplayNamesList
					.toArray(new String[0]);

			String[] methodNames = methodNamesList
					.toArray(new String[0]);

			String[] parameterNames = parameterList
					.toArray(new String[0]);

			ReportWriter.generateReport(response, "Excel", header,
					(String[][]) null, sortBy, columnDisplayNames, methodNames,
					parameterNames, dataBeans);

			// Reached only when generateReport returns normally. Any exception, including a
			// missing resource bundle, is logged and yields false.
			return true;
		} catch (Exception ex) {
			log
					.error("Exception happened while exporting to Excel :" + ex,
							ex);
			return false;

		}
	}
}
