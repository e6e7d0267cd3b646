package com.sysavio.workflow.device.generic.meta.spec;

import java.util.Map;

/**
 * Each meta-data format is treated as one and only one spec, any slight format differences will also be a different spec
 * 
 * This class should be stateless, ideally we want to create a list of all the metadata specs and share them for all the transactions
 */
public interface IMetaDataSpec {
	/**
	 * Must differ between specs, because the factory keys registration on it.
	 */
	public String getRootElementName();
	
	/**
	 * Maps each field to an XPath evaluated against the whole document.
	 */
	public Map<MetaDataFieldName, String> getMetaDataFieldMap();
}
