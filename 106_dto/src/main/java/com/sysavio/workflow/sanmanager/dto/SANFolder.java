/*
 * Describes a folder entry that always reports being a directory and a length of zero.
 */
package com.sysavio.workflow.sanmanager.dto;

public class SANFolder extends AbstractSANFile{

	private static final long serialVersionUID = 532979359676481736L;
	
	protected int childCount = 0;
    
    
	public boolean isDirectory() {
		
		return true;
	}

	public long getLength() {
		
		return 0;
	}
	
	/**
	 * Ignores the argument, so the length stays zero.
	 */
	public void setLength(long length) {
	}
	
	public int getChildFolderCount() {
		return childCount;
	}
	
	public void setChildFolderCount(int count) {
		this.childCount = count;
	}
}
