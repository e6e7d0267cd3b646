/*
 * Named encoder profile with its parameter map. The caller's map is stored as given, but
 * getCriteria hands out a shallow copy, so editing that copy leaves the stored map unchanged.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import java.util.HashMap;

public class EncoderProfileCriteria {
	private String name;
	HashMap<String, String> criteria = new HashMap<String, String>();
	
	public EncoderProfileCriteria(String name, HashMap<String, String> criteria) {
		this.name = name;
		this.criteria = criteria;
	}

	public String getName() {
		return name;
	}

	@SuppressWarnings("unchecked")
	public HashMap<String, String> getCriteria() {
		
		HashMap<String, String> retval = (HashMap<String, String>)criteria.clone();
		
		return retval;
	}
	

}
