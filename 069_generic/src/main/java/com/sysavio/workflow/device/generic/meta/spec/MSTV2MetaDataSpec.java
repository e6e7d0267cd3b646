/*
 * Maps metadata fields to XPaths for documents rooted at assetPackages, the root name returned
 * below for the factory's lookup. Provider and asset ID are element text; verb and version are
 * attributes of the first assetPackage.
 */
package com.sysavio.workflow.device.generic.meta.spec;

import java.util.HashMap;
import java.util.Map;

public class MSTV2MetaDataSpec implements IMetaDataSpec{

    private static Map<MetaDataFieldName, String> metaDataFieldMap = new HashMap<MetaDataFieldName, String>();
    
    static {
        metaDataFieldMap.put(MetaDataFieldName.PROVIDER_ID, "//metadata/providerID");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_ASSET_ID, "//metadata/assetID");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_VERB, "/assetPackages/assetPackage[1]/@verb");
        // Major and minor version point at the same version attribute, so reading either field
        // gives the whole version string. The [1] limits the match to the first assetPackage
        // child.
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MAJOR_VERSION, "/assetPackages/assetPackage[1]/@version");
        metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MINOR_VERSION, "/assetPackages/assetPackage[1]/@version");
    }
    
    public String getRootElementName() {
        return "assetPackages";
    }
    
    public Map<MetaDataFieldName, String> getMetaDataFieldMap() {
        return metaDataFieldMap;
    }

}
