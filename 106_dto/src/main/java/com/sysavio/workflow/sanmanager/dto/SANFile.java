/*
 * Describes a plain file entry that always reports not being a directory and keeps a length that
 * can be set.
 */
package com.sysavio.workflow.sanmanager.dto;

public class SANFile extends AbstractSANFile {


    private static final long serialVersionUID = 9050433109914841107L;
	protected long length;


    public boolean isDirectory() {

        return false;
    }



    public long getLength() {

        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

}
