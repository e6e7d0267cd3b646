package com.sysavio.workflow.web.repositorybrowser;

/**
 * Interface to be used for converting a file name to an ABC asset ID. Used mainly for building search URLs.
 * 
 * See {@link RepositoryBrowserConfig#getSearchURL(String)}
 * 
 */
public interface FileNameToIDConverter {
    /**
     * Implementations should be able to take a file name and generate the associated ABC asset ID. Since the search
     * relies on the underlying ABC installation/index, this conversion logic will vary from implementation to
     * implementation.
     * 
     * @param fileName
     *            the file name
     * @return the ABC Asset ID
     */
    public String convertToID(String fileName);
}
