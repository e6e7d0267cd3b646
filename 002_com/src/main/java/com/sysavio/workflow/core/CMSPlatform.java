/*
 * Lists the supported CMS releases, each tied to its numeric version, and prints each one as that
 * number, e.g. CMS_7_2 prints "7.2", which CMSServer turns back into a constant name.
 */
package com.sysavio.workflow.core;

public enum CMSPlatform {

	CMS_3_0(3.0f), CMS_3_1(3.1f), CMS_4_0(4.0f), CMS_4_1(4.1f), CMS_5_0(5.0f), CMS_5_1(
			5.1f), CMS_5_2(5.2f), CMS_6_0(6.0f), CMS_6_1(6.1f), CMS_7_0(7.0f), CMS_7_1(
			7.1f), CMS_7_2(7.2f),CMS_8_0(8.0f);

	private final float cmsVersion;

	private CMSPlatform(float cmsVersion) {
		this.cmsVersion = cmsVersion;
	}

	public float getCmsVersion() {
		return cmsVersion;
	}

	/**
	 * Scans all constants whatever the receiver is, so every constant returns the highest version,
	 * currently 8.0.
	 */
	public float getMaxVersion(){
		float maxVersion = 0;
		for ( CMSPlatform cmsPlatform : CMSPlatform.values() ){
			maxVersion = cmsPlatform.getCmsVersion() >= maxVersion ? cmsPlatform.getCmsVersion() : maxVersion;
		}
		return maxVersion;
	}

	@Override
	public String toString() {
		return String.valueOf(getCmsVersion());
	}
}
