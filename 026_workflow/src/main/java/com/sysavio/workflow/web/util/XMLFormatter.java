/*
 * Pretty-prints XML text through XMLDocumentUtility, logging the failure with the input rather
 * than throwing.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.apache.log4j.Logger;

/**
 * Formatter class to pretty print XML
 */
public class XMLFormatter {
    private static final Logger logger =  Logger.getLogger(XMLFormatter.class);

    public static String pretty(String xmlContent) {
        String prettyXml = null;
        try {
           prettyXml = XMLDocumentUtility.pretty(xmlContent);
        } catch (Exception ex) {
           logger.warn("Failed to load/parse the XML.\n" + xmlContent, ex);
        }
        // Stays null when formatting failed, so callers must handle a null result.
        return prettyXml;
    }
}
