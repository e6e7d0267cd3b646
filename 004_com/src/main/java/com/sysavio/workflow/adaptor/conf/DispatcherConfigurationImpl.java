/*
 * Dispatcher settings for one message uid: string parameters keyed by name, the class loader to
 * use, and a default path built from the uid. The enum-keyed methods map to string names through
 * toString().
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
	
	/**
	 * getDefaultConfigPath appends the uid and a slash, e.g. uid "orders" gives "adaptor/orders/".
	 */
	public static final String CONFIG_PATH = "adaptor/";
	
	public DispatcherConfigurationImpl(String messageUID, ClassLoader classLoader) {
		this.messageUID = messageUID;
		this.classLoader = classLoader;
		params = new HashMap<>();
	}
	
	@Override
	public String getClassName() {
		return getParameterValue(DispatcherParameter.CLASS_NAME);
	}

	/**
	 * Returns a fresh list each call, in HashMap iteration order rather than insertion order.
	 */
	@Override
	public List<String> getParameterNames() {
		List<String> names = new ArrayList<>();
		for(String n : params.keySet()) {
			names.add(n);
		}
		return names;
	}

	/**
	 * The cast holds because values only enter through addParameter(String, String); an absent
	 * name gives null.
	 */
	@Override
	public String getParameterValue(String parameterName) {
		return (String) params.get(parameterName);
	}

	@Override
	public void addParameter(String name, String value) {
		params.put(name, value);	
	}

	@Override
	public String getParameterValue(DispatcherParameter param) {
		return getParameterValue(param.toString());
	}

	/**
	 * parseBoolean is true only for "true", ignoring case, so a missing or other value means not
	 * stateful and DefaultAdaptor will not cache the dispatcher.
	 */
	@Override
	public boolean isStateful() {
		String tmp = getParameterValue(DispatcherParameter.STATEFUL.toString());
		return Boolean.parseBoolean(tmp);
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
		String path = CONFIG_PATH + getMessageUID() + "/"; 
		return path;
	}	
}
