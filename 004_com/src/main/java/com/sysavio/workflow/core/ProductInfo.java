package com.sysavio.workflow.core;

import com.sysavio.workflow.util.FileUtility;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Eager singleton: the version file is read once when the class loads.
 */
public class ProductInfo {
	
	private static final String VERSION_FILE = "/version.properties";
	private static final String PRODUCT_NAME = "WatchPoint Workflow System";

	private static final Logger logger = Logger.getLogger(ProductInfo.class); 
	private static ProductInfo instance = new ProductInfo();
	
	private String versionNumber = null;
	
	/**
	 * Private constructor
	 */
	private ProductInfo() {
		
		/*
		 * Load the contents of the version file
		 */
		InputStream inStream = getClass().getResourceAsStream(
					VERSION_FILE);
		String contents = null;
		try {
			contents = FileUtility.readStreamContents(inStream);
		}
		catch (IOException ex) {
			logger.error("Failed to read the Workflow System version file: " +
					VERSION_FILE,
					ex);
		}

		// Set the Version number using the contents of the version file
		versionNumber = (contents != null ? contents.trim() : "");
		
	}
	/**
	 * Static method to return the one and only instance of this class
	 * 
	 * @return product information
	 */
	public static ProductInfo getInstance() {
		return instance;
	}
	/**
	 * Returns the product's version number.
	 * 
	 * @return version number
	 */
	public String getVersion() {
		return versionNumber;
	}
	/**
	 * Returns the name of the product with no version number appended.
	 * 
	 * @return product name
	 */
	public String getProductName() {
		return PRODUCT_NAME;
	}

	/**
	 * Returns the product's name with the version number string appended.
	 * 
	 * @return versioned product name
	 */
	public String getVersionedProductName() {
		String name = PRODUCT_NAME;
		if (versionNumber != null) {
			name += (" v" + versionNumber);
		}
		return name;
	}
	
}
