/*
 * Holds adaptor settings in a map from name to object. The accessors that take an
 * AdaptorConfigurationParameter store and read under the parameter's toString() value, so string
 * keys and enum keys share one namespace.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.HashMap;
import java.util.Map;

public class AdaptorConfigurationImpl implements IAdaptorConfiguration {
	private Map<String, Object> parameters;
	
	public AdaptorConfigurationImpl() {
		parameters = new HashMap<String, Object>();
	}

	/**
	 * Copies each entry into a fresh map, so adding keys to the given map later does not change
	 * this configuration; a null map gives an empty configuration.
	 */
	public AdaptorConfigurationImpl(Map<String, ?> properties) {
		parameters = new HashMap<String, Object>();
		if(properties != null) {
			for(String key : properties.keySet()) {
				addParameter(key, properties.get(key));
			}		
		}
	}

	@Override
	public void addParameter(String name, Object value) {
		parameters.put(name, value);
	}

	@Override
	public Object getParameterValue(String name) {
		return parameters.get(name);
	}

	@Override
	public Object getParameterValue(AdaptorConfigurationParameter parameter, Object value) {
		String key = parameter.toString();
		// containsKey is tested rather than a null result, so a key stored with a null value
		// returns null, not the fallback.
		return parameters.containsKey(key) ? parameters.get(key) : value;
	}
	

	@Override
	public void addParameter(AdaptorConfigurationParameter parameter, Object value) {
		parameters.put(parameter.toString(), value);
	}

}
