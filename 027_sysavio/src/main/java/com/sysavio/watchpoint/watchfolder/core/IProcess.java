package com.sysavio.watchpoint.watchfolder.core;

/**
 * Callback of a watched folder: told when a file in the folder is created, updated or deleted.
 */
public interface IProcess {

	void fileCreated(FileInfo fileInfo);

	void fileUpdated(FileInfo fileInfo);

	void fileDeleted(FileInfo fileInfo);
}
