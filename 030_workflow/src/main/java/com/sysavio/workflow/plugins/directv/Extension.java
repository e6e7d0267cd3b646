package com.sysavio.workflow.plugins.directv;

/**
 * Defines the extension of file which was frequently used with multiple classes.
 */
public enum Extension {
	FLV ("flv"),
	WMV ("wmv"),
	ATS ("ats"),
	MF  ("mf"),
	MPG ("mpg"),
	;

	private final String ext;
	private Extension (String ext) {
		this.ext = ext;
	}

	/**
	 * Gives the lower-case extension without a dot, e.g. MPG gives "mpg". Use name() for the
	 * constant's name.
	 */
	public String toString() {
		return ext;
	}
}
