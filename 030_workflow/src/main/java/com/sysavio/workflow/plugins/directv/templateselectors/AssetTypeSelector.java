package com.sysavio.workflow.plugins.directv.templateselectors;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.messageprocessor.templateselector.AbstractTemplateSelector;
import com.sysavio.workflow.messageprocessor.templateselector.SelectorOutput;
import com.sysavio.workflow.messageprocessor.templateselector.TemplateSelectionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
* <b>Summary:</b> The AssetTypeSelector provides a simple implementation of the <br/>
* AbstractTemplateSelector class based on three metadata fields -- 'assetType' <br/>
* (or 'contentType' when 'assetType' is missing or empty), 'HDContent,' and 'isAdultContent.' <br/>
* For movie assets, the 'HDContent' value must equal 'Y' in order to be considered for HD content. <br/>
* The 'isAdultContent' flag is used to indicate whether or not content is for adults, <br/>
* so it must be either 'true' or 'false.' <br/>
* Each supported asset type (movie, preview, poster, rowad, homepage, clip) maps to a <br/>
* Non-Adult template, which is similarly duplicated for Adult content.
* <p>
* @see      SelectorOutput <br/>
* @see      WorkflowMessage <br/>
*
* <p>
*/
public class AssetTypeSelector extends AbstractTemplateSelector {

    /**
     * Keys for the various assetType values that we define in the system
     */

    // keys to templates
    private static final String NON_ADULT_SD_MOVIE_KEY = "Non-Adult Movie SD Template";
    private static final String NON_ADULT_HD_MOVIE_KEY = "Non-Adult Movie HD Template";
    private static final String NON_ADULT_TRAILER_KEY = "Non-Adult Trailer Template";
    private static final String NON_ADULT_POSTER_KEY = "Non-Adult Poster Template";
    private static final String NON_ADULT_ROWAD_KEY = "Non-Adult RowAd Template";
    private static final String NON_ADULT_HOMEPAGE_KEY = "Non-Adult HomePage Template";
    private static final String NON_ADULT_MOBILE_KEY = "Non-Adult Mobile Template";

    private static final String ADULT_SD_MOVIE_KEY = "Adult Movie SD Template";
    private static final String ADULT_HD_MOVIE_KEY = "Adult Movie HD Template";
    private static final String ADULT_TRAILER_KEY = "Adult Trailer Template";
    private static final String ADULT_POSTER_KEY = "Adult Poster Template";
    private static final String ADULT_ROWAD_KEY = "Adult RowAd Template";
    private static final String ADULT_HOMEPAGE_KEY = "Adult HomePage Template";
    private static final String ADULT_MOBILE_KEY = "Adult Mobile Template";

    // keys to message parameters
    private static final String ASSET_TYPE = "assetType";
    private static final String CONTENT_TYPE = "contentType";
    private static final String ADULT_FLAG = "isAdultContent";
    private static final String HD_ASSET_FLAG = "HDContent";

    // expected message parameter values
    private static final String MOVIE_ASSET_TYPE = "movie";
    private static final String TRAILER_ASSET_TYPE = "preview";
    private static final String POSTER_ASSET_TYPE = "poster";
    private static final String ROWAD_ASSET_TYPE = "rowad";
    private static final String HOMEPAGE_ASSET_TYPE = "homepage";
    private static final String MOBILE_ASSET_TYPE = "clip";
    private static final String ASSET_HD_TRUE_VALUE = "Y";
    private static final String ADULT_TYPE_VALUE = "true";
    private static final String NON_ADULT_TYPE_VALUE = "false";

    /**
     * Selects a template to use based on the parameters in the message.
     * @param message The WorkflowMessage contains the metadata fields
     * @return List containing the selected template key and all message parameters for the template.
     */
    @Override
    public List<SelectorOutput> selectTemplates(WorkflowMessage message) throws TemplateSelectionException {

        String selectionKey = null;

        // lookup values
        String assetType = message.getValue(ASSET_TYPE);
        // contentType is read only when assetType is missing or empty, so a non-empty assetType
        // always wins. If contentType is also absent, assetType stays null and is rejected below.
        // An empty contentType passes the null check and is reported as "[]" by the unknown-type
        // branch.
        if (assetType == null || assetType.length() == 0) {
        	assetType = message.getValue(CONTENT_TYPE);
        }
        String assetHDFlag = message.getValue(HD_ASSET_FLAG);
        String adultFlag =  message.getValue(ADULT_FLAG);

        // determine values
        boolean isHDAssetType = ((assetHDFlag != null) && assetHDFlag.equals(ASSET_HD_TRUE_VALUE));
        // A Boolean is used so null can mean "neither value". Only the exact, case-sensitive
        // strings "true" and "false" set it; "TRUE", "yes" or a missing flag all leave it null.
        Boolean isAdultAssetType = null;
        if ((adultFlag != null) && adultFlag.equals(ADULT_TYPE_VALUE)) {
            isAdultAssetType = Boolean.TRUE;
        } else if ((adultFlag != null) && adultFlag.equals(NON_ADULT_TYPE_VALUE)) {
            isAdultAssetType = Boolean.FALSE;
        }

        // validate values
        if (assetType == null) {
           // The asset type is checked before the adult flag, so a message missing both reports
           // the asset type.
           String msg = "The Workflow Message has an invalid value[null] for the Asset Type parameter: " +
            ASSET_TYPE;
           throw new TemplateSelectionException(msg);
        }
        // This message says null even when the flag was present but not exactly "true" or "false".
        if (isAdultAssetType == null){
            String msg = "The Workflow Message has an invalid value[null] for the Adult Flag parameter: "  +
            ADULT_FLAG;
           throw new TemplateSelectionException(msg);
        }
        boolean isAdult = isAdultAssetType.booleanValue();

        // create selection key
        if (assetType.equals(MOVIE_ASSET_TYPE)) {
            // The HD flag matters only for movies and must be exactly "Y"; "y", "yes" or a missing
            // flag select SD. Other asset types ignore it.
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
        else if (assetType.equals(MOBILE_ASSET_TYPE)) {
            selectionKey = isAdult ? ADULT_MOBILE_KEY : NON_ADULT_MOBILE_KEY;
        }
        else {
            // Matching is exact and case-sensitive, so "Movie" or "Clip" ends up here. Because
            // every other branch assigns a key, the selection key is never null past this point.
            String msg = "The Workflow Message has an invalid value [" +  assetType + "] for "
                        + "Asset Type parameter: " + ASSET_TYPE;
           throw new TemplateSelectionException(msg);
        }

        // get all the message fields, and set them for template usage
        Map<String, Object> templateVariables = getAllParamsFromMessage(message);

        // The template receives every message parameter, not just the fields used for selection.
        SelectorOutput so = new SelectorOutput(selectionKey, templateVariables);
        List<SelectorOutput> soList = new ArrayList<SelectorOutput>();
        soList.add(so);

        return soList;
    }

}
