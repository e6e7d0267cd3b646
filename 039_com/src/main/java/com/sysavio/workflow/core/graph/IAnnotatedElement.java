package com.sysavio.workflow.core.graph;

import java.util.Collection;

/**
 * Element carrying string annotations; the typed lookup returns an empty collection, not null,
 * when none match.
 */
public interface IAnnotatedElement {
	
	/**
	 * Retrieve all annotation values.
	 * @return
	 */
	Collection<String> getAnnotations();	

	/**
	 * Retrieve all annotation values of particular type defined  
	 * in the process, i.e. comments, annotations and so on. 
	 * @param type type name
	 * @return collection of values matching the type, empty if none defined.
	 */
	Collection<String> getAnnotations(String type);		
	
}
