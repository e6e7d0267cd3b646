/*
 * Command-line entry that puts every file of a fixed library folder onto the system class loader.
 * It then runs WorkflowDataMigrator.verifyTemplate and exits with status 1 if that throws.
 */
package com.sysavio.workflow.migration.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

public class TemplateVerificationTool {

    public static void main(String[] args) throws Exception {
        // add 3rd party libs into the system class loader
        add3ppLibIntoClassLoader("/opt/sysavio/cms/workflow/lib");
        WorkflowDataMigrator migrator = new WorkflowDataMigrator();

        try {
            migrator.verifyTemplate();
        } catch (Exception e) {
            System.exit(1);
        }
    }

    @SuppressWarnings("unchecked")
    private static void add3ppLibIntoClassLoader(String filePath) throws Exception {
        File jarFolder = new File(filePath);
        // A missing or non-directory path adds nothing, and main still runs.
        if (jarFolder.isDirectory()) {
            for (File file : jarFolder.listFiles()) {
                if (file.isFile()) {
                    // addURL is protected, so it is reached by reflection, which needs the system
                    // class loader to be a URLClassLoader.
                    Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[] { URL.class });
                    method.setAccessible(true);
                    method.invoke(ClassLoader.getSystemClassLoader(), new Object[] { file.toURI().toURL() });
                }
            }
        }
    }
}
