/*
 * Maps metadata fields to XPaths inside ADI3 documents, where the fields sit on Asset attributes
 * rather than in a dedicated metadata block. The factory picks this spec by the ADI3 root name.
 */
package com.sysavio.workflow.device.generic.meta.spec;

import java.util.HashMap;
import java.util.Map;

public class CL3_0MetaDataSpec implements IMetaDataSpec{

    private static Map<MetaDataFieldName, String> metaDataFieldMap = new HashMap<MetaDataFieldName, String>();
    
    static {
        // Provider ID and asset ID read the same uriId attribute; ReadMetadataField splits that
        // string at '/' to get each one.
        metaDataFieldMap.put(MetaDataFieldName.PROVIDER_ID, "//ADI3/Asset[@xsi:type='offer:OfferType']/@uriId");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_ASSET_ID, "//ADI3/Asset[@xsi:type='offer:OfferType']/@uriId");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MAJOR_VERSION, "//ADI3/Asset/@providerVersionNum");
        // No PACKAGE_VERB entry exists, so looking that field up in this map gives null.
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MINOR_VERSION, "//ADI3/Asset/@internalVersionNum");
    }
    
    public String getRootElementName() {
        return "ADI3";
    }
    
    public Map<MetaDataFieldName, String> getMetaDataFieldMap() {
        return metaDataFieldMap;
    }
}
