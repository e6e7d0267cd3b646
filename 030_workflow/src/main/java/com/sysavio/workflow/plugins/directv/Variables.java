/*
 * An enum that maps symbolic keys to workflow process-variable names, with toString returning the
 * name. HM and BM take their names from DirecTVConstants, so those two stay in step with it.
 */
package com.sysavio.workflow.plugins.directv;

/**
 * Defines the name of variables which was frequently used with multiple classes.
 */
public enum Variables {
	TYPE 				("type"),
	QCREQUIRED 			("QCRequired"),
	HM 					(DirecTVConstants.HOUSE_MATERIAL_ID),
	BM 					(DirecTVConstants.BROADCAST_MATERIAL_ID),
	DURATION 			("duration"),
	TARGET_MP2 			("targetMPEG2"),
	MP2_HM 				("houseMaterialIdMPEG2"),
	MP2_BM 				("broadcastMaterialIdMPEG2"),
	TARGET_MP4 			("targetMPEG4"),
	MP4_HMUNC 			("houseMaterialIdMPEG4"),
	MP4_BM 				("broadcastMaterialIdMPEG4"),
	TARGET_VC1 			("targetVC1"),
	VC1_HF 				("houseMaterialIdVC1"),
	VC1_OF 				("VC1OutputFormat"),
	PROFILE				("Profile"),
	;

	/**
	 * Holds the variable name, despite the field's name.
	 */
	private final String path;
	private Variables (String path) {
		this.path = path;
	}

	public String toString() {
		return path;
	}
}
