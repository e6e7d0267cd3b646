package com.sysavio.workflow.sanmanager.dto;

import java.io.Serializable;

/**
 * This interface defines a file in the context for which is will be used during
 * the file listing operations of the SAN.
 * 
 */
public interface ISANFile extends Serializable {

	/** Get the name of the file. */
	public String getName();

	/** Sets the name of the file. */
	public void setName(String name);

	/** Get the absolute path of the file on the SAN. */
	public String getAbsolutePath();

	/** Set the absolute path of the file on the SAN. */
	public void setAbsolutePath(String absolutePath);

	/** Get the most recently modified date of the file in epoch time. */
	public long getLastModified();

	/** Set the most recently modified date of the file in epoch time. */
	public void setLastModified(long lastModified);

	/** Get the length of the file in bytes. */
	public long getLength();

	/** Set the length of the file in bytes. */
	public void setLength(long length);

	/** Get whether or not the file is a directory. */
	public boolean isDirectory();
}
