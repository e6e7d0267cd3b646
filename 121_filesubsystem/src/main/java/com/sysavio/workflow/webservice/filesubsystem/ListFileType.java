/*
 * Kinds of entry a file listing returns: all, files or folders.
 */
package com.sysavio.workflow.webservice.filesubsystem;

public enum ListFileType {
    ALL,
    FILE,
    FOLDER
}
