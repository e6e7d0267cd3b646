/*
 * Resolves the table configuration file by trying, in order, the file under the
 * WorkflowApp.ConfigPath property, then a copy in java.io.tmpdir. When neither exists, it extracts
 * the classpath default to that tmpdir location. The copy is written to a temporary file beside
 * the target and then renamed, so the target name is given only to a fully written copy. Any I/O
 * failure is rethrown as a RuntimeException.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.util.ApplicationProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Finds the table-config.xml that defines the console's tables: the file in the configured
 * path, else a copy of the bundled default in the temp directory.
 */
public class TableConfigHelper {
    private static final String PACKAGE_NAME = "com/sysavio/workflow/web/";
    private static final String TABLE_CONFIG_FILE = "table-config.xml";
    private static final String DEFAULT_TABLE_CONFIG_FILE = "default-table-config.xml";

    public static File getTableConfigFile() {
        File file = getConfiguration();
        if (file.exists()) {
            return file;
        }

        file = new File(System.getProperty("java.io.tmpdir") + File.separator + TABLE_CONFIG_FILE);
        if (file.exists()) {
            return file;
        }

        InputStream is = null;
        FileOutputStream fos = null;
        File tmp = null;
        try {
            is = TableConfigHelper.class.getClassLoader().getResourceAsStream(
                    PACKAGE_NAME + DEFAULT_TABLE_CONFIG_FILE);
            if (is == null) {
                throw new IOException("No " + PACKAGE_NAME + DEFAULT_TABLE_CONFIG_FILE + " on the classpath");
            }
            // Created in the target's own directory, so the rename that follows stays within one
            // file system.
            tmp = File.createTempFile(TABLE_CONFIG_FILE, ".tmp", file.getParentFile());
            fos = new FileOutputStream(tmp);
            byte[] buf = new byte[4096];
            int read = 0;
            while ((read = is.read(buf)) > 0) {
                fos.write(buf, 0, read);
            }
            fos.close();
            fos = null;
            // If the rename fails but the target now exists, another caller made it in the
            // meantime, and that copy is returned.
            if (!tmp.renameTo(file) && !file.exists()) {
                throw new IOException("Could not create " + file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (is != null) try {is.close();} catch (IOException e) {}
            if (fos != null) try {fos.close();} catch (IOException e) {}
            // After a successful rename the temporary path no longer exists, so this delete
            // removes only a copy left behind by a failure.
            if (tmp != null) tmp.delete();
        }
        return file;
    }

    static File getConfiguration() {
        Properties properties = null;
        try {
            properties = ApplicationProperties.getInstance();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // If the property is unset, string concatenation puts the text "null" at the start of the
        // path. That file does not exist, so the lookup falls through to the temp directory.
        return new File(properties.getProperty("WorkflowApp.ConfigPath") + File.separator + TABLE_CONFIG_FILE);
    }
}
