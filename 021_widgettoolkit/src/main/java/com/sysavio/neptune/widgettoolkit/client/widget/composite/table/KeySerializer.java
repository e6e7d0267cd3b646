package com.sysavio.neptune.widgettoolkit.client.widget.composite.table;

/**
 * A class for parsing and serializing item keys from and to strings.
 */
public interface KeySerializer<K> {

	/**
	 * Reads back a key from the serialized string.
	 */
	public K fromString(String data);
	
	/**
	 * Creates a String which can be used to reference the value of the key.
	 */
	public String toString(K key);
}
