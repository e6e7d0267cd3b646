package com.evtario.web.util;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes a collection of beans as rows, one bean per line and one column per entry in columnNames,
 * separated by tabs; each value is read through the bean's getter.
 */
public class ReportWriter extends ReportUtil {

	public ReportWriter(HttpServletResponse response,
			String outputType, String headerName,
			String[][] filteredBy, String sortedBy, String[] columnDisplayNames,
			String[] columnNames, String[] parameters, Collection records) {
		// If getWriter fails, the error is only logged and the remaining fields are still set.
		try {
			out = response.getWriter();
		} catch (IOException e) {
			n2bbLog.error("", e);
		}
		this.response = response;
		this.outputType = outputType;
		this.headerName = headerName;
		this.filteredBy = filteredBy;
		this.sortedBy = sortedBy;
		this.columnDisplayNames = columnDisplayNames;
		this.columnNames = columnNames;
		this.records = records;
		this.parameters = parameters;
	}

	/**
	 * Write the elements in the collection of beans and report columns and headers
	 * @param response HttpServletResponse object
	 * @param outputType indicates desired output format
	 * @param headerName header title of the report
	 * @param columnDisplayNames array contains the column header names
	 * @param columnNames array of column names
	 * @param records collection of beans
	 */
	public static void generateReport(HttpServletResponse response,
			String outputType, String headerName, String[][] filteredBy, 
			String sortedBy, String[] columnDisplayNames,
			String[] columnNames, String[] parameters, java.util.Collection records) {
		
		// The writer is built and run at once and is not kept after generate returns.
		ReportWriter reportWriter = new ReportWriter(response,
				outputType, headerName, filteredBy, sortedBy, columnDisplayNames, columnNames, parameters, records);
		reportWriter.generate();
	}

	/**
	 * This method will call the get methods of a bean and get 
	 * its corresponding values
	 * @param record The iterated JavaBean
	 * @param columnName The property name of the bean
	 * @param arguments An array of arguments, if available. This contains method parameter values
	 */
	protected Object getColumnValue(Object record, String columnName,
            Object[] arguments) throws java.lang.NoSuchMethodException,
            java.lang.IllegalAccessException,
            java.lang.reflect.InvocationTargetException {
		// Stays null when there are no arguments, so getMethod looks up a getter with no
		// parameters.
		Class[] types = null;
		
		// columnName must not be empty, or substring throws; for example "title" maps to
		// getTitle().
		recordClass = record.getClass();
		//get the getXXX method name based on the columnName
		String methodName = "get"
			+ columnName.substring(0, 1).toUpperCase()
			+ columnName.substring(1);
		
		// With arguments, the getter must take exactly one String, so each column can pass a
		// single parameter value.
		if (arguments!=null){
			types = new Class[1];
			types[0] = String.class; //currently one parameter only, all parameters are String data type
		}
		
		Method method = recordClass.getMethod(methodName, types);
		Object columnValue = method.invoke(record, arguments);

		return columnValue;
	}
	
	/**
	 * This method will print the beans according to the designated format
	 */
	@Override
	public void printRecords() throws NoSuchMethodException,
            java.lang.IllegalAccessException,
            java.lang.reflect.InvocationTargetException{
		Iterator recordsIterator;
		Object record;
		Object columnValue;
		String columnName;
		Object[] arguments;

		// A null or empty collection prints nothing, not even a line break.
		if (records==null|| records.size()<1){
			return;
		}
		recordsIterator = records.iterator();

		while (recordsIterator.hasNext()) {
			record = recordsIterator.next();

			// parameters needs an entry for every column index, and each entry must be non-null,
			// because populateArguments calls equals on it.
			for (int j = 0; j < columnNames.length; j++) {
				if (j > 0) {
					out.print("\t");
				}

				columnName = columnNames[j];
				
				// populate the arguments with the parameters in parameters[j],
				// separated by ","
				arguments = populateArguments(parameters[j]);
				
				// Reflection failures propagate and stop the report partway, after some rows have
				// already been printed.
				columnValue = getColumnValue(record, columnName, arguments);

				out.print(formatColumnValue(columnName, columnValue));
			}
			out.println();
		}
	}

	
	/**
	 * Splits a comma-separated list into getter arguments, for example "a,b" gives {"a","b"}.
	 * StringTokenizer drops empty tokens, so "a,,b" also gives two values. An empty string gives
	 * null, meaning the getter takes no arguments.
	 */
	public Object[] populateArguments(String concatenatedParameters){
		String[] arguments = null;
		int index = 0;
		
		if (!concatenatedParameters.equals("")){
			StringTokenizer strToken = new StringTokenizer(concatenatedParameters, ",");
			// countTokens sizes the array exactly, so the loop fills every slot.
			arguments = new String[strToken.countTokens()];
			
			while (strToken.hasMoreElements()){
				arguments[index] = strToken.nextElement().toString();
				index++;
			}
			
			return arguments;
		}
		return arguments;
	}

}
