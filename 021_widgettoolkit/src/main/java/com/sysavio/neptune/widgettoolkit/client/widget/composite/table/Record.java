package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

/**
 * Defines the data type of a class which forms and defines a single data record on the
 * Table Widget.
 * 
 * <p>
 * All records of the Table Widget whose data is provided via a
 * {@link DataProvider} must implement this interface. A record provides a
 * single unique key value.
 * </p>
 */
public interface Record<K> {
	/**
	 * The key type matches the DataProvider's K, which is used by getRecord lookups.
	 */
	public K getKey();
}
