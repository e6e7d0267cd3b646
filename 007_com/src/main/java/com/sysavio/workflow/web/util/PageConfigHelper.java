/*
 * Finds the search page configuration file. It tries the file in the WorkflowApp.ConfigPath
 * directory first, then a copy in java.io.tmpdir. If neither exists, it copies the bundled default
 * resource into the temp directory and returns that copy, which later calls then find directly.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PageConfigHelper {
    private static final String PACKAGE_NAME = "com/sysavio/workflow/web/";
    private static String PAGE_CONFIG_FILE = "search-page-config.xml";
    private static String DEFAULT_PAGE_CONFIG_FILE = "default-search-page-config.xml";
    
    public static File getPageConfigFile() {
        
        File file = getConfiguration();
        if (file.exists()) {
            return file;
        }
        
        // Both locations use the same file name, so a copy created here is reused on later calls.
        file = new File(System.getProperty("java.io.tmpdir") + 
                File.separator + PAGE_CONFIG_FILE);
        
        if (file.exists()) {
            return file;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        
        try {
            
            is = PageConfigHelper.class.getClassLoader().getResourceAsStream(
                    PACKAGE_NAME + DEFAULT_PAGE_CONFIG_FILE);
            
            fos = new FileOutputStream(file);
            
            byte[] buf = new byte[4096];
            int read = 0;

            while ( (read = is.read(buf)) > 0 ) {
                fos.write(buf, 0, read);
            }
            
        } catch (IOException e) {
            // The stream is closed before deleting so the partial copy can be removed; the
            // exception is then rethrown unchecked.
            if (fos != null) try {fos.close();} catch (IOException e2) {}
            file.delete();
            throw new RuntimeException(e);
        } finally {
            if (is != null) try {is.close();} catch (IOException e) {}
            if (fos != null) try {fos.close();} catch (IOException e) {}
        }
        
        return file;
    }

    /**
     * Failures to read the application properties become a RuntimeException. A missing property
     * makes the path start with the text "null", which normally does not exist, so the caller
     * falls through to the temp directory.
     */
    static File getConfiguration() {
        Properties properties = null;
        try {
            properties = ApplicationProperties.getInstance();
        } catch (IOException e1) {
            throw new RuntimeException(e1);
        }
        return new File(properties.getProperty("WorkflowApp.ConfigPath")
                + File.separator + PAGE_CONFIG_FILE);
    }
}
