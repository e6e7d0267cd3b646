/*
 * Holds the dispatcher settings for one message UID as string parameters, together with the class
 * loader it was given. Lookups that take a DispatcherParameter go through that parameter's
 * toString() value, so they read the same entries that addParameter wrote by name.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatcherConfigurationImpl implements IDispatcherConfiguration {
	private String messageUID;
	private ClassLoader classLoader;
	private Map<String, Object> params;
	public static final String CONFIG_PATH = "adaptor/"; 

	public DispatcherConfigurationImpl(String uid, ClassLoader loader) {
		messageUID = uid;
		classLoader = loader;
		this.params = new HashMap<String, Object>();
	}

	@Override
	public String getClassName() {
		return getParameterValue(DispatcherParameter.CLASS_NAME);
	}

	@Override
	public List<String> getParameterNames() {
		// Returns a new list, so callers can change it without touching the parameters; its order
		// follows HashMap iteration and is unspecified.
		List<String> names = new ArrayList<String>();
		for(String name: params.keySet()) {
			names.add(name);
		}
		return names;
	}

	@Override
	public String getParameterValue(String parameterName) {
		// The cast holds because addParameter only ever stores Strings.
		return (String)params.get(parameterName);
	}

	@Override
	public void addParameter(String name, String value) {
		params.put(name, value);		
	}

	@Override
	public String getParameterValue(DispatcherParameter param) {
		return getParameterValue(param.toString());
	}

	@Override
	public boolean isStateful() {
		// Boolean.parseBoolean is true only for "true" in any case, so a missing or misspelled
		// value makes the dispatcher stateless.
		String stateValue = getParameterValue(DispatcherParameter.STATEFUL.toString());
		return Boolean.parseBoolean(stateValue);
	}

	
	@Override
	public ClassLoader getClassLoader() {
		return classLoader;
	}
	
	@Override
	public String getMessageUID() {
		return messageUID;
	}

	
	@Override
	public String getDefaultConfigPath() {
		// For uid "abc" this gives "adaptor/abc/".
		String path = CONFIG_PATH + getMessageUID() + "/";
		return path;
	}

}
