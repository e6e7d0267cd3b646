package com.sysavio.workflow.webservice.filesubsystem.entity;

/**
 * Represents a folder on the SAN.
 */
public class SANFolder extends AbstractSANFile {
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 532979359676481736L;
    /** the child folder count. */
    protected int childCount = 0;

    /**
     * {@inheritDoc}
     */
    public boolean isDirectory() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public long getLength() {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    public void setLength(long length) {
    }

    /**
     * Gets the number of children folders under the folder.
     * 
     * @return the number of children folders under the folder.
     */
    public int getChildFolderCount() {
        return childCount;
    }

    /**
     * Sets the number of children folders under the folder.
     * 
     * @param childCount
     *            the number of children folders under the folder.
     */
    public void setChildFolderCount(int childCount) {
        this.childCount = childCount;
    }
}
