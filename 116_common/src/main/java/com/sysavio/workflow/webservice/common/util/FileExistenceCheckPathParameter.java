package com.sysavio.workflow.webservice.common.util;

/**
 * pathName is the name of a workflow message parameter whose value lists the paths to check. The
 * one-argument constructor leaves checkDirectoryOnly false.
 */
public class FileExistenceCheckPathParameter {

    private String pathName;
    /*
     * If value of checkDirectoryOnly is true, it means that we are only interested in checking existence of the directory of the file path. For example, when we set eiti file path for /test/test.eti, only /test will be checked for existence.
     */
    private boolean checkDirectoryOnly;

    public FileExistenceCheckPathParameter(String pathName) {
        this.pathName = pathName;
    }

    public FileExistenceCheckPathParameter(String pathName, boolean checkDirectoryOnly) {
        this.pathName = pathName;
        this.checkDirectoryOnly = checkDirectoryOnly;
    }

    public boolean isCheckDirectoryOnly() {
        return checkDirectoryOnly;
    }

    public void setCheckDirectoryOnly(boolean checkDirectoryOnly) {
        this.checkDirectoryOnly = checkDirectoryOnly;
    }

    public String getPathName() {
        return pathName;
    }

    public void setPathName(String pathName) {
        this.pathName = pathName;
    }

    @Override
    public String toString() {
        // Example output: "inputPath [true]".
        return pathName + " [" + checkDirectoryOnly + "]";
    }

}
