/*
 * Maps each metadata field to the XPath that finds it in documents whose root element is ADI, and
 * reports that root name so MetaDataSpecFactory can choose this mapping. Every path here ends in
 * an attribute, so WriteMetadataField can split it at its last '@'.
 */
package com.sysavio.workflow.device.generic.meta.spec;

import java.util.HashMap;
import java.util.Map;

public class CL1_1MetaDataSpec implements IMetaDataSpec{

    /**
     * One static map shared by every instance; getMetaDataFieldMap hands out this same map, so a
     * change made by any caller is seen by all readers.
     */
    private static Map<MetaDataFieldName, String> metaDataFieldMap = new HashMap<MetaDataFieldName, String>();
    
    static {
        metaDataFieldMap.put(MetaDataFieldName.PROVIDER_ID, "//Metadata/AMS/@Provider_ID");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_ASSET_ID, "//Metadata/AMS/@Asset_ID");
        // Verb and both version fields use absolute paths from /ADI, while provider and asset ID
        // match any Metadata element via '//'.
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_VERB, "/ADI/Metadata/AMS/@Verb");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MAJOR_VERSION, "/ADI/Metadata/AMS/@Version_Major");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MINOR_VERSION, "/ADI/Metadata/AMS/@Version_Minor");
    }
    
    public String getRootElementName() {
        return "ADI";
    }
    
    public Map<MetaDataFieldName, String> getMetaDataFieldMap() {
        return metaDataFieldMap;
    }

}
