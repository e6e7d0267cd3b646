/*
 * Resolves the workflow configuration directory as conf/workflow under the product directory,
 * taken from a system property or a default, and creates it when absent.
 */
package com.sysavio.workflow.driver.internal;

import java.io.File;

public class ConfFolder
{

	private static final String DEFAULT_PRODUCT_DIR = "/opt/sysavio/cms";

    private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
	
    public static File getWFConfFolder() {
    	File dir = new File(System.getProperty(PRODUCT_DIR,DEFAULT_PRODUCT_DIR) + "/conf/workflow");
    	
    	if(!dir.exists()) {
    		dir.mkdirs();
    	}
    	return dir;
    }
    
    /**
     * Each call reads the property again and may create the directory.
     */
    public static String getWFConfFolderPath() {
    	return getWFConfFolder().getAbsolutePath();
    }
    
}
