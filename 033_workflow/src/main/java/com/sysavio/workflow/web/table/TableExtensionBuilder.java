/*
 * Expands a Table in place. Each column carrying a TableExtensionKey attribute is replaced by the
 * columns returned from a loader class named in that column's TableExtensionLoaderImpl attribute.
 * Other columns keep their relative order. Each loaded group has its widths scaled by the replaced
 * column's width percentage before insertion.
 */
package com.sysavio.workflow.web.table;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableExtensionBuilder
{
	private static final String TABLE_EXTENSION_ATTRIBUTE = "TableExtensionKey";
	
	private static final String TABLE_EXTENSION_LOADER_IMPL_ATTRIBUTE = "TableExtensionLoaderImpl";
	
	public void buildTable(Table table, Map<String, String> runtimeProperties)
	{
		if (table == null)
		{
			return;
		}
		
		if (runtimeProperties == null)
		{
			runtimeProperties = new HashMap<String, String>();
		}
		
		String tableName = table.getId();
		
		// Built as a new list and set at the end, so nothing is added to the list being iterated.
		List<Column> replacedColumns = new ArrayList<Column>();
		
		for (Column column : table.getColumns())
		{
			String key = column.getColumnAttribute(TABLE_EXTENSION_ATTRIBUTE);
			if (key != null)
			{
				// this column should be replaced with the result of ITableExtensionLoader.
				ITableExtensionLoader loader = getExtensionLoader(column, tableName, key);
				
				List<Column> extendedColumns = loader.loadExtension(key, runtimeProperties);
				// A null or empty result removes the extension column without putting anything in
				// its place.
				if (extendedColumns != null)
				{
					updateColumnWidths(column, extendedColumns);
					replacedColumns.addAll(extendedColumns);
				}
			}
			else
			{
				replacedColumns.add(column);
			}
		}
		
		table.setColumns(replacedColumns);
	}
	
	/**
	 * Creates a new loader on each call through the class's no-argument constructor. A null or
	 * unknown class name, a class that cannot be instantiated, or one that is not an
	 * ITableExtensionLoader is rethrown as a RuntimeException naming the class, table and key.
	 */
	private ITableExtensionLoader getExtensionLoader(Column column, String tableName, String extensionKey)
	{
		String extensionImpl = column.getColumnAttribute(TABLE_EXTENSION_LOADER_IMPL_ATTRIBUTE);
		
		try
		{
			Class<?> clazz = Class.forName(extensionImpl);
			Object instance = clazz.newInstance();
			
			return ITableExtensionLoader.class.cast(instance);
		}
		catch (Exception e)
		{
			String msg = "Failed to load ITableExtensionLoader implementation: " + extensionImpl + " when building table[" + tableName + ", " + extensionKey + "].";
			throw new RuntimeException(msg, e);
		}
	}
	
	private void updateColumnWidths(Column extensionColumn, List<Column> extendedColumns)
	{
		String widthValue = extensionColumn.getWidth();
		if (widthValue == null)
		{
			widthValue = "";
		}
		
		// 1 stands for 100%. It is kept when the extension column has no width or the percent
		// format cannot parse it; format.parse("50%") gives 0.5.
		double width = 1;
		NumberFormat format = NumberFormat.getPercentInstance();
		format.setMaximumFractionDigits(0);
		
		try
		{
			width = format.parse(widthValue.trim()).doubleValue();
		}
		catch (Exception e)
		{
			// just use default value of 100%
		}
			
		for (Column column : extendedColumns)
		{
			String columnWidthValue = column.getColumnAttribute("Width");
			if (columnWidthValue != null)
			{
				try
				{
					double columnWidth = format.parse(columnWidthValue.trim()).doubleValue();
					
					// scale by the extension column's width, truncated to two decimals
					columnWidth = Math.floor(columnWidth * width * 100.0) / 100.0;
					
					// Example: an extension width of "50%" gives 0.5 and a child width of "40%"
					// gives 0.4. Then 0.4*0.5*100 = 20, divided by 100 is 0.2, which is stored as
					// "20%". A child width the percent format cannot parse is left as it was.
					column.setColumnAttribute("Width", format.format(columnWidth));
				}
				catch (Exception e)
				{
					// just use value as-is.
				}
			}
		}
	}
}
