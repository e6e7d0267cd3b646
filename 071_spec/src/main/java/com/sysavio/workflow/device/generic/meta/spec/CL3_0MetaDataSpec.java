/*
 * Supplies the ADI3 root element name and a table that maps metadata fields to XPath expressions
 * locating each value in an ADI3 document; the table is built on first request and then reused.
 */
package com.sysavio.workflow.device.generic.meta.spec;

import java.util.HashMap;
import java.util.Map;

/**
 *  This class encapsulates elements of the ADI3 specification for metadata files.
 */

public class CL3_0MetaDataSpec implements IMetaDataSpec 
{
	/**
	 * Null until the first getMetaDataFieldMap call fills it.
	 */
	private Map <MetaDataFieldName, String> metaDataFieldMap;
	
	/*
	 *  (non-Javadoc)
	 * @see com.sysavio.workflow.device.generic.meta.spec.IMetaDataSpec#getRootElementName()
	 */
	@Override
	public String getRootElementName() 
	{
		return "ADI3";
	}

	/*
	 *  (non-Javadoc)
	 * @see com.sysavio.workflow.device.generic.meta.spec.IMetaDataSpec#getMetaDataFieldMap()
	 */
	@Override
	public Map <MetaDataFieldName, String> getMetaDataFieldMap()
	{
		if (metaDataFieldMap == null)
		{ 
			metaDataFieldMap = new HashMap <MetaDataFieldName, String> ();
			// The provider ID and the package asset ID both read the uriId attribute of the
			// offer-typed Asset.
			metaDataFieldMap.put(MetaDataFieldName.PROVIDER_ID,            "//ADI3/Asset[@xsi:type='offer:OfferType']/@uriId");
			metaDataFieldMap.put(MetaDataFieldName.PACKAGE_ASSET_ID,       "//ADI3/Asset[@xsi:type='offer:OfferType']/@uriId");
			// The version paths match any Asset, not just the offer.
			metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MAJOR_VERSION,  "//ADI3/Asset/@providerVersionNum");
			metaDataFieldMap.put(MetaDataFieldName.PACKAGE_MINOR_VERSION,  "//ADI3/Asset/@internalVersionNum");
		} 
		return metaDataFieldMap;
	}
}
