package com.sysavio.workflow.webservice.watchfolder;

import java.util.regex.Pattern;

/**
 * A regular exp expression used to select the files of interest
 * e.g. '(.*)\.tar'
 * 
 */
public class WPFileFilter {

	private String filter;
	private final static String DEFAULT_FILTER = "";
	
	public WPFileFilter(){
		filter = DEFAULT_FILTER;
	}
	
	/**
	 * @param filter
	 */
	public WPFileFilter(String filter) {
		// The pattern is kept as given and accept matches it ignoring case.
		if (null == filter){
			this.filter = DEFAULT_FILTER;
		}
		else{
			this.filter = filter;
		}
	}

	/**
	 * Returns true if the name matches the filter.
	 * @param path the path to match
	 * @return true if accepted.
	 */
	public boolean accept(String path) {
		
		// The empty default filter accepts every path.
		if (DEFAULT_FILTER.equals(filter)){
			return true;
		}
		else{
			// The whole path must match, e.g. "(.*)\.tar" accepts "IN\A.TAR" but not "a.tar.bak".
			// The pattern is compiled on every call.
			return Pattern.compile(filter, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE).matcher(path).matches();
		}
	}

	/**
	 * @return Returns the filter.
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * @param filter The filter to set.
	 */
	public void setFilter(String filter) {
		// Stored as given, as the constructor does.
		this.filter = filter;
	}
	
	@Override
	public String toString(){
	    return "(" + filter + ")";
	}

	
    /**
     * Two filters are equal when their filter patterns are equal
     */
    @Override
    public boolean equals(Object obj)
    {
        if (null == obj || !(obj instanceof WPFileFilter))
            return false;
        
        if (getFilter().equals(((WPFileFilter)obj).getFilter()))
            return true;
        else
            return false;
    }
    
    @Override
    public int hashCode()
    {
        return filter.hashCode();
    }
}
