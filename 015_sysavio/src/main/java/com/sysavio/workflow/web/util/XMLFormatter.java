/*
 * Pretty-prints XML text for display. When formatting fails, it logs a warning with the raw
 * content and returns null.
 */
package com.sysavio.workflow.web.util;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import org.apache.log4j.Logger;

public class XMLFormatter{
	
	private static final Logger logger=new TitleWoContextLogger(Logger.getLogger(XMLFormatter.class));
	
	
	public static String pretty(String xmlContent){
		String prettyXml = null;
		try{
			prettyXml = XMLDocumentUtility.pretty(xmlContent);
		}catch(Exception ex){
			logger.warn("Failed to load/parse the XML.\n" + xmlContent, ex);
		}
		return prettyXml;
	}

}
