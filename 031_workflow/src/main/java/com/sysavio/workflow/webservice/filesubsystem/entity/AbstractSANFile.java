package com.sysavio.workflow.webservice.filesubsystem.entity;

/**
 * Abstract implementation of the common to base attributes the represent a
 * file/folder on the SAN.
 */
public abstract class AbstractSANFile implements ISANFile {

    /** the name of the file or folder. */
    protected String name;
    /**
     * the absolute path of the file or folder within the folder structure of the
     * SAN.
     */
    protected String absolutePath;
    /** the date and time that the file or folder was last modified. */
    protected long lastModified;

    /**
     * {@inheritDoc}
     * 
     */
    public String getName() {
        return name;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public void setAbsolutePath(String path) {
        this.absolutePath = path;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * {@inheritDoc}
     * 
     */
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

}
