/*
 * Picks one template name for a workflow message from three message values: the asset type, an
 * adult flag and, for movies only, an HD flag. The asset type is read from assetType, or from
 * contentType when assetType is missing or empty. The adult flag must be the exact string true or
 * false, and the asset type must be one of five known values; otherwise selection ends in a
 * TemplateSelectionException. The chosen name is returned in a one-element list, with every
 * parameter of the message passed along as template variables.
 */
package com.sysavio.workflow.plugins.directv.templateselectors;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.templateselector.AbstractTemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AssetTypeSelector extends AbstractTemplateSelector {

	/**
	 * These template names are the selection keys. Each asset type has an adult and a non-adult
	 * variant, and movies are further split into SD and HD.
	 */
	private static final String NON_ADULT_SD_MOVIE_KEY              = "Non-Adult Movie SD Template";
    private static final String NON_ADULT_HD_MOVIE_KEY              = "Non-Adult Movie HD Template";
    private static final String NON_ADULT_TRAILER_KEY               = "Non-Adult Trailer Template";
	private static final String NON_ADULT_POSTER_KEY                = "Non-Adult Poster Template";
    private static final String NON_ADULT_ROWAD_KEY					= "Non-Adult RowAd Template";
    private static final String NON_ADULT_HOMEPAGE_KEY              = "Non-Adult HomePage Template";
    private static final String ADULT_SD_MOVIE_KEY                  = "Adult Movie SD Template";
    private static final String ADULT_HD_MOVIE_KEY                  = "Adult Movie HD Template";
    private static final String ADULT_TRAILER_KEY                   = "Adult Trailer Template";
	private static final String ADULT_POSTER_KEY                    = "Adult Poster Template";
    private static final String ADULT_ROWAD_KEY						= "Adult RowAd Template";
    private static final String ADULT_HOMEPAGE_KEY                  = "Adult HomePage Template";
    private static final String ASSET_TYPE                          = "assetType";
    private static final String CONTENT_TYPE                        = "contentType";
	private static final String ADULT_FLAG                          = "isAdultContent";
    private static final String HD_ASSET_FLAG                       = "HDContent";
	/**
	 * Asset type values are matched case-sensitively with equals, so Movie or MOVIE is rejected as
	 * an invalid asset type.
	 */
	private static final String MOVIE_ASSET_TYPE                    = "movie";
	private static final String TRAILER_ASSET_TYPE                  = "preview";
	private static final String POSTER_ASSET_TYPE                   = "poster";
	private static final String ROWAD_ASSET_TYPE                    = "rowad";
    private static final String HOMEPAGE_ASSET_TYPE                 = "homepage";
    private static final String ASSET_HD_TRUE_VALUE                 = "Y";
	private static final String ADULT_TYPE_VALUE                    = "true";
	private static final String NON_ADULT_TYPE_VALUE                = "false";
	

	public List<SelectorOutput> selectTemplates(WorkflowMessage message)
    	throws
    		TemplateSelectionException
	{
		String selectionKey = null;
		
		String assetType = message.getValue(ASSET_TYPE);
		// An empty assetType counts as absent, so contentType is tried instead; if contentType is
		// also missing, the type stays null and fails below.
		if (assetType == null || assetType.length() == 0) {
			assetType = message.getValue(CONTENT_TYPE);
		}
        String assetHDFlag = message.getValue(HD_ASSET_FLAG);
		String adultFlag = message.getValue(ADULT_FLAG);
		
        // Only the exact string Y marks HD. A missing flag or any other value, such as y or N,
        // falls back to SD.
        boolean isHDAssetType = (null != assetHDFlag) && assetHDFlag.equals(ASSET_HD_TRUE_VALUE);
		// This stays null unless the flag is exactly true or false, so a missing value or any
		// other spelling is rejected by the check further down.
		Boolean isAdultAssetType = null;
		if (adultFlag != null && adultFlag.equals(ADULT_TYPE_VALUE)) {
			isAdultAssetType = Boolean.TRUE;
		} else if (adultFlag != null && adultFlag.equals(NON_ADULT_TYPE_VALUE)) {
			isAdultAssetType = Boolean.FALSE;
		}
		
		// The asset type is checked before the adult flag, so a message lacking both reports the
		// asset type error.
		if (assetType == null) {
			String msg = "The Workflow Message has an invalid value[null] for the Asset Type parameter: " +
				AssetTypeSelector.ASSET_TYPE;
			throw new TemplateSelectionException(msg);
		}
		
		if (isAdultAssetType == null) {
			String msg = "The Workflow Message has an invalid value[null] for the Adult Flag parameter: " +
				AssetTypeSelector.ADULT_FLAG;
			throw new TemplateSelectionException(msg);
		}
		
		boolean isAdult = isAdultAssetType.booleanValue();
		// Example: movie with HDContent Y and isAdultContent false yields Non-Adult Movie HD
		// Template, while the same message without HDContent yields Non-Adult Movie SD Template.
		// The HD flag is read only in this branch.
		if (assetType.equals(MOVIE_ASSET_TYPE)) {
            if (isHDAssetType) {
                selectionKey = isAdult ? ADULT_HD_MOVIE_KEY : NON_ADULT_HD_MOVIE_KEY;
            }
            else {
                selectionKey = isAdult ? ADULT_SD_MOVIE_KEY : NON_ADULT_SD_MOVIE_KEY;
            }
		}
		else if (assetType.equals(TRAILER_ASSET_TYPE)) {
			selectionKey = isAdult ? ADULT_TRAILER_KEY : NON_ADULT_TRAILER_KEY;
		}
		else if (assetType.equals(POSTER_ASSET_TYPE)) {
			selectionKey = isAdult ? ADULT_POSTER_KEY : NON_ADULT_POSTER_KEY;
		}
        else if (assetType.equals(ROWAD_ASSET_TYPE)) {
            selectionKey = isAdult ? ADULT_ROWAD_KEY : NON_ADULT_ROWAD_KEY;
        }
        else if (assetType.equals(HOMEPAGE_ASSET_TYPE)) {
            selectionKey = isAdult ? ADULT_HOMEPAGE_KEY : NON_ADULT_HOMEPAGE_KEY;
        }
		else {
			// This branch is reached for any unrecognised type, including an empty contentType
			// picked up by the fallback, which shows as an empty pair of brackets.
			String msg = "The Workflow Message has an invalid value[" + assetType + "] for " +
				"Asset Type parameter: " + AssetTypeSelector.ASSET_TYPE;
			throw new TemplateSelectionException(msg);
		}
	    
	    // All message parameters are handed to the template, not only the ones used for selection.
	    Map<String, Object> templateVariables = getAllParamsFromMessage(message);
	        
		SelectorOutput so = new SelectorOutput(selectionKey, templateVariables);
	    List<SelectorOutput> soList = new ArrayList<SelectorOutput>();
	    soList.add(so);
	    return soList;
	}
}
