/*
 * Struts form bean that carries the folder being browsed and that folder's files between the
 * action and the page, as plain get and set properties with no checks.
 */
package com.sysavio.workflow.web.formbeans;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.action.ActionForm;

/**
 * The repository browser: the selected folder and its files.
 */
public class RepositoryForm extends ActionForm {
	private static final long serialVersionUID = 1L;

	private String currentPath;
	/**
	 * Starts as an empty list, so a page drawn before any folder is listed finds no files.
	 * setFiles replaces the list object itself.
	 */
	private List<RepositoryFile> files = new ArrayList<RepositoryFile>();

	public String getCurrentPath() {
		return currentPath;
	}

	public void setCurrentPath(String currentPath) {
		this.currentPath = currentPath;
	}

	public List<RepositoryFile> getFiles() {
		return files;
	}

	public void setFiles(List<RepositoryFile> files) {
		this.files = files;
	}
}
