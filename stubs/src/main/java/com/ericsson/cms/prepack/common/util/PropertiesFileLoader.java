// Stand-in for com.ericsson.cms.prepack.common.util.PropertiesFileLoader (Ericsson CMS prepack common library, not on
// any registry): loads the Properties of the file that the subclass names (getFile), keeps them, and loads them
// again when the file changes.
package com.ericsson.cms.prepack.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public abstract class PropertiesFileLoader {

    private Properties cached;
    private long cachedStamp = Long.MIN_VALUE;

    /** The properties file. */
    protected abstract File getFile();

    /**
     * @return the file's Properties
     * @throws ObjectLoadingException when the file is missing or can't be read
     */
    public synchronized Object getObject() throws ObjectLoadingException {
        File file = getFile();
        if (file == null || !file.isFile()) {
            throw new ObjectLoadingException("no properties file " + file);
        }
        long stamp = file.lastModified();
        if (cached == null || stamp != cachedStamp) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(file)) {
                p.load(in);
            } catch (IOException e) {
                throw new ObjectLoadingException("cannot read " + file, e);
            }
            cached = p;
            cachedStamp = stamp;
        }
        return cached;
    }
}
