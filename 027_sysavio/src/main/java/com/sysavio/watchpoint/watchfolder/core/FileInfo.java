package com.sysavio.watchpoint.watchfolder.core;

import java.io.File;
import java.io.Serializable;

/**
 * What a watched folder reports of a file: its path, name, extension, size and last change time,
 * taken when the change was seen.
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 4137799385094170310L;

	private final String absolutePath;
	private final String name;
	private final long size;
	private final long lastModified;

	public FileInfo(File file) {
		this.absolutePath = file.getAbsolutePath();
		this.name = file.getName();
		this.size = file.length();
		this.lastModified = file.lastModified();
	}

	public String getAbsolutePath() {
		return absolutePath;
	}

	public String getName() {
		return name;
	}

	/**
	 * @return the part of the name after its last dot, or an empty string when it has none
	 */
	public String getExtension() {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public long getSize() {
		return size;
	}

	public long getLastModified() {
		return lastModified;
	}

	@Override
	public String toString() {
		return absolutePath;
	}
}
