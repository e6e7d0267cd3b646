package com.sysavio.workflow.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A process variable as a search result shows it: its name and its values as text. A variable
 * read from a list holds several values; getValue gives them joined by commas.
 */
public class WFVariable implements Serializable {
	private static final long serialVersionUID = 2846513947412095743L;
	private String name;
	private List<String> values = new ArrayList<String>();

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * A null value is kept out, so a variable without a value gives null from getValue.
	 */
	public void addValue(String value) {
		if (value != null) {
			values.add(value);
		}
	}

	public List<String> getValues() {
		return Collections.unmodifiableList(values);
	}

	public String getValue() {
		if (values.isEmpty()) {
			return null;
		}
		return StringUtils.join(values, ",");
	}

	@Override
	public String toString() {
		return getValue();
	}
}
