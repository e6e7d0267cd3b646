/*
 * Holds adaptor settings as a name-to-value map. The enum-keyed methods use the constant's
 * toString() as the key, so the string and enum forms reach the same entry.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.HashMap;
import java.util.Map;

public class AdaptorConfigurationImpl implements IAdaptorConfiguration {
	private Map<String, Object> parameters;
	
	public AdaptorConfigurationImpl() {		
		parameters = new HashMap<>();
	}
	
	/**
	 * Copies every entry of the given map; a null map leaves the configuration empty.
	 */
	public AdaptorConfigurationImpl(Map<String, ?> properties) {
		this.parameters = new HashMap<>();
		if(properties != null){
			for(String name : properties.keySet()){
				this.addParameter(name, properties.get(name));
			}
		}
	}
	
	@Override
	public void addParameter(String name, Object object) {
		parameters.put(name, object);
	}
	
	@Override
	public Object getParameterValue(String name) {
		return parameters.get(name);
	}

	@Override
	public Object getParameterValue(AdaptorConfigurationParameter name,
			Object defaultValue) {
		String key = name.toString();
		// containsKey is used instead of a null check, so a key stored with a null value returns
		// null, not the default.
		return parameters.containsKey(key) ? parameters.get(key) : defaultValue;
	}

	@Override
	public void addParameter(AdaptorConfigurationParameter name, Object value) {
		parameters.put(name.toString(), value);		
	}
}
