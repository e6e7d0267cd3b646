package com.sysavio.workflow.message;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements payload as a Map. The intent is for this payload to be used for
 * Workflow Messages.
 * 
 * 
 */
public class DictionaryPayload extends AbstractPayload {

	/**
	 * HashMap accepts null names and values and has no defined order. putValue overwrites an
	 * existing name.
	 */
	private Map<String, String> map = new HashMap<String, String>();

	public String getValue(String name) {
		return map.get(name);
	}

	public void putValue(String name, String value) {
		map.put(name, value);
	}

	public boolean containsKey(String name) {
		return map.containsKey(name);
	}

	/*
	 * This is not a defensive copy. It should be perfectly fine for WFS
	 * Messages.
	 */
	public Map<String, String> getAll() {
		return map;
	}

}
