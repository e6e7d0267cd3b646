package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.impl;

import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.anchor.TableAnchor;
import com.sysavio.neptune.widgettoolkit.client.widget.composite.table.feature.Feature;

import java.util.Map;

/**
 * Contains logic required to implement a {@link Feature}.
 * 
 * FeatureHandler's purpose is to take the Feature implemented by the client and format the parameter data as required to be loaded on the table.
 * Feature is also responsible for retrieving the desired anchor tokens and moreover to decide if anchor token has to be updated on the url.
 * 
 *
 * @param <F> The feature that is being handled
 * 
 * @see Feature
 */
public interface FeatureHandler<F extends Feature> {
	
	/**
	 * Called when the table is initialized.
	 * Add any post-creation modifications to the table here.
	 */
	void initialize();
	
	/**
	 * Called just before switching to detail view, with the intention of cleaning up any qualities of the table
	 * that would carry over to the details view.
	 */
	void reset();
	
	/**
	 * Refreshes the feature
	 */
	void refresh();
	
	/**
	 * Modifies the <code>Anchor</code>'s tokens provided to provide data to the created
	 * anchor with information required to recreate the current state of the feature
	 * @return Modified Map containing the updated anchor token values
	 */
	Map<String, String> getAnchorTokens();
	
	/** 
	 * Sets the Feature handler to the state defined in the anchor.
	 * Retrieves the anchor tokens parameters and sets the feature state based on this.
	 * @param anchor The current <code>Anchor</code>.
	 */
	public void setAnchor(TableAnchor anchor);

	/**
	 * Gets the F Feature to which the current FeatureHandler is associated.
	 * @return The associated Feature.
	 */
	F getFeature();
}
