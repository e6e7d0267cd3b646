// Stand-in for com.ericsson.cms.prepack.common.DetectableProperties (Ericsson CMS prepack common library, not on any
// registry): a properties file whose changes on disk are seen: each read reloads the file when it changed since the
// last load; each write updates the file at once.
package com.ericsson.cms.prepack.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class DetectableProperties {

    private final File file;
    private final Properties properties = new Properties();
    private long loadedStamp = Long.MIN_VALUE;

    /** @param filePath the properties file (made on the first write when missing) */
    public DetectableProperties(String filePath) {
        this.file = new File(filePath);
    }

    /** The value of a key, from the file as it is now; null when absent. */
    public synchronized String getPropertyValue(String name) {
        reloadIfChanged();
        return properties.getProperty(name);
    }

    /** Sets a key and writes the file. */
    public synchronized void setPropertyValue(String name, String value) {
        reloadIfChanged();
        if (value == null) {
            properties.remove(name);
        } else {
            properties.setProperty(name, value);
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new UncheckedIOException(new IOException("cannot make folder " + parent));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            properties.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + file, e);
        }
        loadedStamp = file.lastModified();
    }

    private void reloadIfChanged() {
        long stamp = file.isFile() ? file.lastModified() : -1;
        if (stamp == loadedStamp) {
            return;
        }
        properties.clear();
        if (stamp >= 0) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException("cannot read " + file, e);
            }
        }
        loadedStamp = stamp;
    }
}
