/*
 * Enumerates the metadata fields a spec can map, each paired with a string name that findWithName
 * matches to turn a name back into its constant.
 */
package com.sysavio.workflow.device.generic.meta.spec;

public enum MetaDataFieldName {
	PROVIDER_ID("providerId"),
	PACKAGE_ASSET_ID("packageAssetId"),
	PACKAGE_VERB("packageVerb"),
	PACKAGE_MAJOR_VERSION("packageMajorVersion"),
	PACKAGE_MINOR_VERSION("packageMinorVersion"),
	;

	private String name;
	
	MetaDataFieldName(String name) {
		this.name = name;
	}
	
	/**
	 * Scans the constants in declaration order with an exact, case-sensitive match; a name that
	 * matches no constant returns null.
	 */
	public static MetaDataFieldName findWithName(String name) {
		for (MetaDataFieldName metaDataFieldName : MetaDataFieldName.values()) {
			if (metaDataFieldName.getName().equals(name)) {
				return metaDataFieldName;
			}
		}
		return null;
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
