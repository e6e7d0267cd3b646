/*
 * Expands placeholder columns in a Table. Each column that has a TableExtensionKey attribute is
 * replaced, at its own position, by the columns that an ITableExtensionLoader returns. The loader
 * class is named by that column's TableExtensionLoaderImpl attribute and is created by reflection
 * for each such column. The widths of the loaded columns are scaled by the placeholder's
 * percentage width, and other columns pass through unchanged.
 */
package com.sysavio.workflow.web.table;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableExtensionBuilder {
	
	private static final String TABLE_EXTENSION_ATTRIBUTE = "TableExtensionKey";
	private static final String TABLE_EXTENSION_LOADER_IMPL_ATTRIBUTE="TableExtensionLoaderImpl";
	
	public void buildTable(Table table, Map<String,String> runtimeProperties){
		if (table == null){
			return;
		}
		
		// Lets every loader receive a non-null map.
		if (runtimeProperties == null){
			runtimeProperties = new HashMap<String,String>();
		}
		
		String tableName = table.getId();
		// Builds a new list instead of changing the one being iterated, which keeps the original
		// column order.
		List<Column> replacedColumns = new ArrayList<Column>();
		for (Column column: table.getColumns()) {
			
			String extensionKey = column.getColumnAttribute(TABLE_EXTENSION_ATTRIBUTE);
			if (extensionKey != null){
				// load and append the table columns from the extension loader
				ITableExtensionLoader tableExtensionLoader = getExtensionLoader(column, tableName, extensionKey);
				List<Column> extendedColumns = tableExtensionLoader.loadExtension(extensionKey,runtimeProperties);
				// A null result drops the placeholder and adds nothing in its place.
				if (extendedColumns != null){
					updateColumnWidths(column, extendedColumns);
					replacedColumns.addAll(extendedColumns);
				}
			}
			else{
				// append the base table column
				replacedColumns.add(column);
			}                
		}
		
		// set the table columns with the flushed-out table
		table.setColumns(replacedColumns);
	}
    
	private ITableExtensionLoader getExtensionLoader(Column column, String tableName, String extensionKey){
		String implementationClassName = null;
		try {
			implementationClassName = column.getColumnAttribute(TABLE_EXTENSION_LOADER_IMPL_ATTRIBUTE);
			// A missing TableExtensionLoaderImpl attribute, an unknown class, a class without an
			// accessible no-argument constructor, or one that is not an ITableExtensionLoader all
			// end in the RuntimeException below, which names the table and the key.
			Class<?> implementationClass = Class.forName(implementationClassName);
			Object implementationObject = implementationClass.newInstance();
			return ITableExtensionLoader.class.cast(implementationObject);
            
		} catch (Exception e) {
			String errorMsg = "Failed to load ITableExtensionLoader implementation: " + implementationClassName +
                    " when building table[" + tableName + ", " + extensionKey + "].";
			throw new RuntimeException(errorMsg,e);
		} 
	}
	
	private void updateColumnWidths(Column extensionColumn, List<Column> extendedColumns) {
		String extensionColumnWidthStr = extensionColumn.getWidth();
		if (extensionColumnWidthStr==null) {
			// This value can't be parsed to percentage.
			extensionColumnWidthStr = "";
		}

		// A factor of 1 is kept when the placeholder width is missing, blank or not a percentage,
		// which leaves the loaded widths unchanged.
		double extensionColumnWidth = 1;
		
		// The format of column width's value is a percentage, such as "74%"
		NumberFormat nf = NumberFormat.getPercentInstance();
		nf.setMaximumFractionDigits(0);
		
		try {
			// The percent parser turns "50%" into 0.5; text without a percent sign fails here and
			// is ignored.
			extensionColumnWidth = nf.parse(extensionColumnWidthStr.trim()).doubleValue();
		} catch (Exception e) {			
		}
		
		for (Column column : extendedColumns) {
			String columnWidthStr = column.getColumnAttribute("Width");
			if (columnWidthStr != null) {
				try {
					double columnWidthVal = nf.parse(columnWidthStr.trim()).doubleValue();
					// For example, with a placeholder width of "50%" and a column width of "40%":
					// 0.40 * 0.5 * 100 = 20, floored and divided by 100 gives 0.20, which is
					// formatted as "20%". A column width that cannot be parsed is left as it was.
					columnWidthVal = Math.floor(columnWidthVal * extensionColumnWidth * 100)/100;
					column.setColumnAttribute("Width", nf.format(columnWidthVal));
				} catch (Exception e) {
				}
			}				
		}
	}
}
