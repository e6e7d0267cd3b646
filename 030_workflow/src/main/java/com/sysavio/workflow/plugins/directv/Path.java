/*
 * An enum that maps symbolic keys to the process-variable names holding file and folder paths.
 * Because toString returns that name, a constant can be used wherever the variable name string is
 * needed.
 */
package com.sysavio.workflow.plugins.directv;

/**
 * Defines the name of path which was frequently used with multiple classes.
 */
public enum Path {
	INPUT 				("InputPath"),
	INPUT_UNC			("InputPathUNC"),

	HF 					("houseFormatPath"),
	BF 					("broadcastFormatPath"),
	HF_UNC 				("houseFormatPathUNC"),
	BF_UNC 				("broadcastFormatPathUNC"),

	MP2_HF 				("mpeg2HouseFormatPath"),
	MP2_HF_UNC 			("mpeg2HouseFormatPathUNC"),
	MP2_BF 				("mpeg2BroadcastFormatPath"),
	MP2_MF 				("mpeg2MetadataPath"),

	MP4_HF 				("mpeg4HouseFormatPath"),
	MP4_HF_UNC 			("mpeg4HouseFormatPathUNC"),
	MP4_BF 				("mpeg4BroadcastFormatPath"),
	MP4_MF 				("mpeg4MetadataPath"),

	VC1_HF 				("vc1HouseFormatPath"),
	VC1_HF_UNC 			("vc1HouseFormatPathUNC"),
	VC1_HF_DIR 			("vc1HouseFormatFolder"),
	VC1_HF_DIR_UNC		("vc1HouseFormatFolderUNC"),
	VC1_FILE 			("vc1FileName"),
	/**
	 * Has the same value as the name ADITitleParser reads its metadata file path from, and the two
	 * must stay equal.
	 */
	META_FILE_PATH_VAR_NAME 	("metadataFilePath"),
	;

	private final String path;
	private Path (String path) {
		this.path = path;
	}

	public String toString() {
		return path;
	}
}
