/*
 * A serializable key that pairs a selection string with an optional WorkflowTemplate, compared by
 * key plus template name and version.
 */
package com.sysavio.workflow.core;

import java.io.Serializable;

public final class Selector implements Serializable {
	private static final long serialVersionUID = -7776955548372543903L;
	private String selectionKey;
	private WorkflowTemplate template;
	
	/**
	 * Empty constructor.
	 */
	Selector() {
	}
	
	/**
	 * Constructor
	 */
	public Selector(String selectionKey) {
	    this.selectionKey = selectionKey;
	}
	
	/**
	 * Constructor
	 */
	public Selector(String selectionKey, WorkflowTemplate template) {
		this.selectionKey = selectionKey;
		this.template = template;
	}
	
	public WorkflowTemplate getTemplate() {
		return template;
	}
	
	public void setTemplate(WorkflowTemplate template) {
		this.template = template;
	}
	
	public String getSelectionKey() {
		return selectionKey;
	}

	public int hashCode() {
		// selectionKey must be non-null or this throws NullPointerException; the template's hash
		// is mixed in only when a template is set.
		int hash = selectionKey.hashCode();
		if (template != null) {
			hash = hash ^ template.hashCode();
		}
		return hash;
	}
	
	public boolean equals(Object obj) {
		// Only the identity check can make a selector without a template equal to anything.
		if (this == obj){
		    return true;
		}
		
		if (obj instanceof Selector == false || obj == null) {
			return false;
		}
		Selector selector = (Selector)obj;
		
		// Selectors are only equal when both have a template set.
		if (template == null || selector.template == null) {
			return false;
		}
		// For example, key "a" with a template named "T" at version 2 equals key "a" with a
		// different template object also named "T" at version 2.
		return selectionKey.equals(selector.selectionKey) && 
			template.getName().equals(selector.template.getName()) && 
			template.getVersion() == selector.template.getVersion();
	}
	
	public String toString() {
		// Only the key is printed, so selectors with different templates print alike.
		return selectionKey;
	}
}
