/*
 * Names the three levels of detail a serializer can write, each tied to the lowercase text that
 * toString returns.
 */
package com.sysavio.workflow.rest.util;

/**
 * Enumeration identifying the various representations of an object
 *
 */
public enum RepresentationDetail {
	FULL ("full"),
	SUMMARY ("summary"),
	LIST ("list");
	
    private String name;

    RepresentationDetail (String name) {
        this.name = name;
    }

    public String toString () {
        return name;
    }
    
    public static RepresentationDetail getEnum(String name) {
    	for(RepresentationDetail rd : values()) {
    		// Matching is exact and case-sensitive, so Full is rejected; unknown text throws
    		// IllegalArgumentException.
    		if(rd.name.compareTo(name) == 0) {
    			return rd;
    		}
    	}
    	throw new IllegalArgumentException("Invalid RepresentationDetail value: "+ name);
    }
}
