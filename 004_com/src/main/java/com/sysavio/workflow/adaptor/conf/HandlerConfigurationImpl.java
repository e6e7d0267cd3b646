/*
 * Handler settings for one message uid, built like the dispatcher configuration: string parameters
 * keyed by name, a class loader and a uid-based default path, but with HandlerParameter names and
 * no stateful flag. The enum-keyed getter converts the constant with toString().
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerConfigurationImpl implements IHandlerConfiguration {
	private String messageUID;
	private ClassLoader classLoader;
	private Map<String, String> params;
	
	/**
	 * getDefaultConfigPath appends the uid and a slash, e.g. uid "orders" gives "adaptor/orders/".
	 */
	public static final String CONFIG_PATH = "adaptor/";
	
	public HandlerConfigurationImpl(String messageUID, ClassLoader classLoader) {
		this.messageUID = messageUID;
		this.classLoader = classLoader;
		this.params = new HashMap<>();
	}
	
	@Override
	public String getClassName() {
		// Returns null unless a CLASS_NAME parameter was added.
		return getParameterValue(HandlerParameter.CLASS_NAME);
	}

	/**
	 * Returns a new list each call, in HashMap iteration order.
	 */
	@Override
	public List<String> getParameterNames() {
		List<String> names = new ArrayList<>();
		for(String n : params.keySet()) {
			names.add(n);
		}
		return names ;
	}

	@Override
	public String getParameterValue(String paramterName) {
		return params.get(paramterName);
	}

	@Override
	public void addParameter(String name, String value) {
		params.put(name, value);	
	}

	@Override
	public String getParameterValue(HandlerParameter param) {
		return getParameterValue(param.toString());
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
