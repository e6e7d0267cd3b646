package com.sysavio.workflow.device.Rhozet.xmlElements;

/**
 * Tasks run after conversion: a file copy to a target folder and file name, and a file delete entry.
 */
public class PostconversionTasks
{
	public static final String FILECOPYTAG = "FileCopy";

	/**
	 * Created up front so getFileCopy never returns null. FileDelete starts empty and has no
	 * accessor.
	 */
	private FileCopy FileCopy = new FileCopy();
	private String FileDelete = "";

	/**
	 * @return the fileCopy
	 */
	public FileCopy getFileCopy()
	{
		return this.FileCopy;
	}

}
