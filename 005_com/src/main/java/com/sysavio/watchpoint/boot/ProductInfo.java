/*
 * Eagerly built singleton that reads the product version once from a classpath text resource and
 * pairs it with a fixed product name.
 */
package com.sysavio.watchpoint.boot;

import com.sysavio.workflow.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

public class ProductInfo
{
	private static final String VERSION_FILE = "/version.properties";
	private static final String PRODUCT_NAME = "WatchPoint Workflow System";
	
	private static final Logger logger = Logger.getLogger(ProductInfo.class);
	private static ProductInfo instance = new ProductInfo();

	private String versionNumber = null;
	
	private ProductInfo()
	{
		InputStream inStream = getClass().getResourceAsStream(VERSION_FILE);
		String contents = null;
		
		try
		{
			contents = FileUtility.readStreamContents(inStream);
		}
		catch (IOException ex)
		{
			logger.error("Failed to read the Workflow System version file: "+VERSION_FILE, ex);
		}
		
		// Trimming drops surrounding whitespace such as a trailing newline; a read failure leaves
		// an empty version rather than null.
		versionNumber = (contents != null) ? contents.trim() : "";
	}
	
	public static ProductInfo getInstance()
	{
		return instance;
	}
	
	public String getVersion()
	{
		return versionNumber;
	}
	
	public String getProductName()
	{
		return PRODUCT_NAME;
	}
	
	public String getVersionedProductName()
	{
		String name = PRODUCT_NAME;
		
		// versionNumber is never null after construction, so the suffix is always added: "1.2"
		// gives "WatchPoint Workflow System v1.2", and an unreadable file gives a name ending in "
		// v".
		if (versionNumber != null)
		{
			name = name+" v"+versionNumber;
		}
		
		return name;
	}
}
