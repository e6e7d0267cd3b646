/*
 * Stores the name, absolute path and last-modified value shared by file and folder entries. The
 * setters keep each value as given, with no checks, and subclasses decide directory status and
 * length.
 */
package com.sysavio.workflow.sanmanager.dto;

public abstract class AbstractSANFile implements ISANFile {
    protected String name;
    protected String absolutePath;
    protected long lastModified;

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAbsolutePath(String path) {
        this.absolutePath = path;
    }

    public String getAbsolutePath() {
        return this.absolutePath;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }
}
