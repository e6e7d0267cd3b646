/*
 * Holds the handler settings for one message UID as string parameters, together with the class
 * loader it was given. It mirrors the dispatcher configuration: lookups that take a
 * HandlerParameter use that parameter's toString() value as the key.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerConfigurationImpl implements IHandlerConfiguration{
	private String messageUID;
	private ClassLoader classLoader;
	private Map<String, String> params;
	public static final String CONFIG_PATH = "adaptor/"; 
	

	public HandlerConfigurationImpl(String uid, ClassLoader loader){
		messageUID = uid;
		classLoader = loader;
		this.params = new HashMap<String, String>();
	}

	@Override
	public String getClassName() {
		return getParameterValue(HandlerParameter.CLASS_NAME);
	}

	@Override
	public List<String> getParameterNames() {
		// Returns a new list copied from the key set, in the unspecified order of the HashMap.
		List<String> names = new ArrayList<String>();
		for(String name: params.keySet()) {
			names.add(name);
		}
		return names;
	}

	@Override
	public String getParameterValue(String paramterName) {
		return params.get(paramterName);
	}

	@Override
	public void addParameter(String name, String value) {
		// A repeated name replaces the earlier value.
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
		// For uid "abc" this gives "adaptor/abc/", the same folder the loader reads adaptor.xml
		// from.
		String path = CONFIG_PATH + getMessageUID() + "/";
		return path;
	}

}
