package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

/**
 * The event object thrown when feature event occurs. Different attributes can be used as a filter criteria
 * on whether the event should be taken into account or not.
 * 
 * 
 */
public class FeatureEvent {
	
	/**
	 * A flag indicating that the anchor should be refreshed
	 */
	private boolean anchorChangeRequired = true; 
	
	/**
	 * Default constructor, no parameters.
	 * Automatically sets anchorChangeRequired to true
	 */
	FeatureEvent(){
		// A no-argument event always asks for the anchor to be refreshed; the page and sort
		// handlers build their events this way.
		this(true);
	}
	
	/**
	 *	Constructor which allows to set anchorChangeRequired 
	 */
	FeatureEvent(boolean anchorChangeRequired){
		this.anchorChangeRequired  = anchorChangeRequired;
	}
	
	/**
	 * Returns the value of the anchorChangeRequired flag. 
	 */
	public boolean isAnchorChangeRequired() {
		return anchorChangeRequired;
	}
}
