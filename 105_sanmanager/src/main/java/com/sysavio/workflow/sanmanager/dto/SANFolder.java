package com.sysavio.workflow.sanmanager.dto;

/**
 * The SANFolder SAN Management DTO.
 */
public class SANFolder extends AbstractSANFile
{
	private static final long serialVersionUID = 532979359676481736L;

	/**
	 * Stays 0 until setChildFolderCount is called.
	 */
	protected int childCount = 0;

	/**
	 * Returns true since by nature a SANFolder will always represent a folder.
	 */
	public boolean isDirectory()
	{
		// Fixed at true, so a SANFolder reports itself as a directory whatever path it holds.
		return true;
	}

	/**
	 * Returns 0 since the length should always return 0 on the folder.
	 */
	public long getLength()
	{
		// Fixed at 0; setLength discards its argument, so no stored length can show through.
		return 0;
	}

	/**
	 * Ignores any length values.
	 */
	public void setLength(long length)
	{
	}

	/**
	 * Get the number of child folders.
	 * 
	 * @return The number of child folders.
	 */
	public int getChildFolderCount()
	{
		return childCount;
	}

	/**
	 * Sets the number of child folders.
	 * 
	 * @param count
	 *            The child folder count.
	 */
	public void setChildFolderCount(int count)
	{
		this.childCount = count;
	}
}
