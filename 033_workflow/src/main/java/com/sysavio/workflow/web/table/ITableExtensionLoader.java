package com.sysavio.workflow.web.table;

import java.util.List;
import java.util.Map;

/**
 * TableExtensionBuilder creates implementations reflectively, so each needs an accessible
 * no-argument constructor.
 */
public interface ITableExtensionLoader
{
	/**
	 * @param extensionKey unique key name for this extension
	 * @param runtimeProperties properties used to pass any necessary information to the loader
	 * @return a List of the Column objects that should be inserted into the table, replacing the column whose
	 * TableExtensionKey corresponds to the value of <code>extensionKey</code>
	 */
	public List<Column> loadExtension(String extensionKey, Map<String, String> runtimeProperties);
}
