/*
 * Chooses the field-to-XPath mapping for a parsed metadata document from the name of its root
 * element. The three known specs are registered once in a static block, keyed by the root name
 * each one reports.
 */
package com.sysavio.workflow.device.generic.meta.spec;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class MetaDataSpecFactory {

    protected static final Logger logger = Logger.getLogger(MetaDataSpecFactory.class);
    /**
     * Keyed by root element name; a later spec that reports the same name replaces the earlier
     * one.
     */
    private static Map<String, IMetaDataSpec> allMetaDataSpecs = new HashMap<String, IMetaDataSpec>();
    
    static {
        register(new CL1_1MetaDataSpec());
        register(new MSTV2MetaDataSpec());
        register(new CL3_0MetaDataSpec());
    }
    
    private static void register(IMetaDataSpec metaDataSpec) {
        allMetaDataSpecs.put(metaDataSpec.getRootElementName(), metaDataSpec);
    }
    
    public static IMetaDataSpec findMetaDataSpec(Document doc) {
        // The match is exact and case-sensitive on the root's node name, which includes any
        // namespace prefix. An unknown root throws instead of returning null, so callers never get
        // a null spec.
        IMetaDataSpec metaDataSpec = allMetaDataSpecs.get(doc.getDocumentElement().getNodeName());
        if(metaDataSpec == null) {
            logger.error("No Spec defined for the format of this document");
            throw new RuntimeException("No Spec defined for the format of this document, the root element is: " + doc.getDocumentElement().getNodeName());
        }
        return metaDataSpec;
    }
}
