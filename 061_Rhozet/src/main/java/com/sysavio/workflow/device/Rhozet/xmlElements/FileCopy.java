package com.sysavio.workflow.device.Rhozet.xmlElements;

public class FileCopy
{
	public static final String TARGETFOLDERTAG = "TargetFolder";
	public static final String TARGETFILETAG = "TargetFile";

	/**
	 * Two spellings of the same tag: underscore, matching the field name, and dotted.
	 */
	public static final String OVERWRITEDWDTAG = "OverWrite_DWD";
	public static final String OVERWRITEDOTDWDTAG = "OverWrite.DWD";

	private String TargetFolder = null;
	private String TargetFile = null;
	/**
	 * An Integer rather than an int, so it stays null until set.
	 */
	private Integer OverWrite_DWD = null;

	/**
	 * @return the targetFolder
	 */
	public String getTargetFolder()
	{
		return this.TargetFolder;
	}

	/**
	 * @param targetFolder the targetFolder to set
	 */
	public void setTargetFolder(String targetFolder)
	{
		this.TargetFolder = targetFolder;
	}

	/**
	 * @return the targetFile
	 */
	public String getTargetFile()
	{
		return this.TargetFile;
	}

	/**
	 * @param targetFile the targetFile to set
	 */
	public void setTargetFile(String targetFile)
	{
		this.TargetFile = targetFile;
	}

	/**
	 * @return the overWrite_DWD
	 */
	public Integer getOverWrite_DWD()
	{
		return this.OverWrite_DWD;
	}

	/**
	 * @param overWriteDWD the overWrite_DWD to set
	 */
	public void setOverWrite_DWD(Integer overWriteDWD)
	{
		this.OverWrite_DWD = overWriteDWD;
	}

}
