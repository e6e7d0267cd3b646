package com.sysavio.workflow.webservice.filesubsystem.entity;

import java.io.Serializable;

/**
 * Represents a file accessible on a SAN mount point. The interface defines the
 * core attributes required to represent a file (or folder) from the file
 * system.
 */
public interface ISANFile extends Serializable {

    /**
     * Gets the name attribute of the File.
     * 
     * @return the name of the file or folder.
     */
    public String getName();

    /**
     * Sets the name attribute of the File.
     * 
     * @param name
     *            the name of the file or folder.
     */
    public void setName(String name);

    /**
     * Gets the absolute path where the file or folder can be found on the SAN.
     * 
     * @return the absolute path of the file or folder on the SAN.
     */
    public String getAbsolutePath();

    /**
     * Sets the absolute path where the file or folder can be found on the SAN.
     * 
     * @param absolutePath
     *            the absolute path of the file or folder on the SAN.
     */
    public void setAbsolutePath(String absolutePath);

    /**
     * Gets the date the file/folder was last modified.
     * 
     * @return the date (in milliseconds) that the file/folder was last modified.
     */
    public long getLastModified();

    /**
     * Sets the date the file/folder was last modified.
     * 
     * @param lastModified
     *            the date (in milliseconds) that the file/folder was last
     *            modified.
     */
    public void setLastModified(long lastModified);

    /**
     * Gets the size of the file.
     * 
     * @return the file size, if it is a file. Zero if a folder.
     */
    public long getLength();

    /**
     * Sets the size of the file.
     * 
     * @param length
     *            the size of the file, if it is a file. Zero if a folder.
     */
    public void setLength(long length);

    /**
     * Gets the flag indicating whether or not the file represents a folder.
     * 
     * @return true, if is folder.
     */
    public boolean isDirectory();

}
