package com.sysavio.workflow.web.formbeans;

import java.io.Serializable;

/**
 * A file of the folder shown by the repository browser, with the link to search for its
 * content where the folder's links are enabled.
 */
public class RepositoryFile implements Serializable {
	private static final long serialVersionUID = 1L;

	private String name;
	private long size;
	private String modifiedDate;
	private String searchURL;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the size in bytes
	 */
	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getModifiedDate() {
		return modifiedDate;
	}

	public void setModifiedDate(String modifiedDate) {
		this.modifiedDate = modifiedDate;
	}

	/**
	 * @return the search link, or null when the folder has no links
	 */
	public String getSearchURL() {
		return searchURL;
	}

	public void setSearchURL(String searchURL) {
		this.searchURL = searchURL;
	}
}
