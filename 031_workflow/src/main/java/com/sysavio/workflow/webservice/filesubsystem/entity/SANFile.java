package com.sysavio.workflow.webservice.filesubsystem.entity;

/**
 * Represents a file on the SAN.
 */
public class SANFile extends AbstractSANFile {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 9050433109914841107L;

    /** The file length in bytes. */
    protected long length;

    /**
     * {@inheritDoc}
     */
    public boolean isDirectory() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public long getLength() {
        return this.length;
    }

    /**
     * {@inheritDoc}
     */
    public void setLength(long length) {
        this.length = length;
    }

}
