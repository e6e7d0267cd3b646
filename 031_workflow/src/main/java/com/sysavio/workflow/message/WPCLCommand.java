package com.sysavio.workflow.message;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The command of a WPCL message: a name, such as "create" or
 * "task-update", and named string parameters, kept in the order they were
 * added.
 * 
 */
public class WPCLCommand implements Serializable {

	private static final long serialVersionUID = 7120735593375802218L;

	/**
	 * The command of a message that carries none.
	 */
	public static final WPCLCommand NULL = new WPCLCommand("null");

	private String name;

	private Map<String, String> parameters = new LinkedHashMap<String, String>();

	public WPCLCommand(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds a parameter, replacing any earlier value of the same name.
	 */
	public void addParameter(String name, String value) {
		parameters.put(name, value);
	}

	/**
	 * Returns the value of the parameter, or null if it is not set.
	 */
	public String getParameterValue(String name) {
		return parameters.get(name);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Replaces all the parameters by a copy of the given ones.
	 */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = new LinkedHashMap<String, String>();
		if (parameters != null) {
			this.parameters.putAll(parameters);
		}
	}

	public String toString() {
		return name + parameters;
	}
}
