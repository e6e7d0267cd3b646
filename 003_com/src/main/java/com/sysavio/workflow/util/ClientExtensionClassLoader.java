/*
 * Loads classes from the .jar files in one configured directory. Because loadClass is not
 * overridden, the parent loader is asked first and findClass runs only when the parent fails.
 * findClass checks the directory, getClassData turns the class name into an entry path and scans
 * each jar for it, getBytes copies exactly the entry's declared size, and closeJar releases each
 * jar after it is inspected. The directory is re-checked on every lookup.
 */
package com.sysavio.workflow.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

public class ClientExtensionClassLoader extends ClassLoader {

    private static final Logger logger = Logger.getLogger(ClientExtensionClassLoader.class);
    /**
     * Replaced by its trimmed form each time it proves to be an existing directory.
     */
    private String dir; // Jar file directory

    public ClientExtensionClassLoader(String dir, ClassLoader parent) {
        super(parent);
        this.dir = dir;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // A null or blank directory is reported as IllegalArgumentException rather than
        // ClassNotFoundException, so it propagates out of loadClass instead of reading as a
        // missing class.
        if (dir == null || dir.trim().equals("")) {
            String errorMessage = "Invalid directory. | Dir: [" + dir + "]";
            logger.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        } else {
            // Existence is checked per call, so a directory created or removed at runtime changes
            // the outcome of the next lookup.
            if (!(new File(dir.trim())).isDirectory()) {
                String errorMessage = "Not a directory or Directory does not exist. | Dir: [" + dir + "]";
                logger.error(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            } else {
                dir = dir.trim();
            }
        }
        // A null here can mean no jars, an absent entry, an unknown size, an oversized entry or a
        // failed read, and findClass reports each as ClassNotFoundException.
        byte[] data = getClassData(dir, name);
        if (data == null) {
            throw new ClassNotFoundException(name);
        }
        // Malformed bytes or a duplicate definition make defineClass throw ClassFormatError or
        // LinkageError, and these pass through unconverted.
        Class<?> c = defineClass(name, data, 0, data.length);
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        return c;
    }

    private byte[] getClassData(String dir, String className) {
        // Maps a binary name to its entry path, e.g. pkg.sub.Foo becomes pkg/sub/Foo.class and a
        // nested class keeps its $ as in Outer$Inner.class.
        className = className.replace('.', '/') + ".class";
        logger.debug("Dir: " + dir + " | Class: " + className);
        // Collect all JAR files
        File[] jarFiles = getJarFiles(dir);
        // listFiles returns null when dir is not a directory or an I/O error occurs, and an empty
        // array simply skips the loop.
        if (jarFiles != null) {
            // Loop through all JAR files and find classes
            for (File jarFile : jarFiles) {
                logger.debug("Examining file: " + jarFile);
                JarFile jf;
                try {
                    jf = new JarFile(jarFile);
                } catch (IOException e) {
                    // An unreadable or corrupt jar is skipped so the remaining jars are still
                    // searched.
                    logger.warn("Ignoring file: " + jarFile, e);
                    continue;
                }
                logger.debug("Jar File Name: " + jf.getName());
                JarEntry jarEntry = jf.getJarEntry(className);
                if (jarEntry != null) {
                    // Get the size of the jar entry if possible
                    // getSize() returns -1 if size is unknown
                    long size = jarEntry.getSize();
                    // The first jar that holds the entry ends the search even when it fails, so an
                    // unknown size returns null without trying later jars.
                    if (size == -1) {
                        logger.error("Size not obtainable | Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry);
                        closeJar(jf);
                        return null;
                    } else {
                        logger.debug("Jar File Entry: " + jarEntry + " | Size: " + size);
                        byte[] data = null;
                        try {
                            data = getBytes(jf.getInputStream(jarEntry), size);
                        } catch (IOException e) {
                            logger.error("Error in getting data from jar entry. Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry, e);
                        }
                        closeJar(jf);
                        // data is still null if the read failed, and findClass then throws
                        // ClassNotFoundException.
                        return data;
                    }
                }
                // Each jar without the entry is closed before the next one is opened, so no handle
                // stays open across iterations.
                closeJar(jf);
            }
        } else {
            logger.warn("Dir: " + dir + " does not exist or No files with extension \".jar\" found in the directory");
        }
        return null;
    }

    private void closeJar(JarFile jf) {
        // Closing the jar file also closes any entry streams opened from it.
        try {
            jf.close();
        } catch (IOException e) {
            // A close failure is only logged, because any class bytes have already been copied
            // into the array.
            logger.warn("Error closing file: " + jf.getName(), e);
        }
    }

    private File[] getJarFiles(String dir) {
        // Listing all *.jar files in the directory
        File f = new File(dir);
        return f.listFiles(new FilenameFilter() {

            public boolean accept(File dir, String name) {
                // The suffix match ignores case, so Lib.JAR is accepted too.
                if (name.toLowerCase().endsWith(".jar")) {
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    private byte[] getBytes(InputStream is, long size) throws IOException {
        // Data[] can contain max size of the maximum of "int"
        if (size > Integer.MAX_VALUE) {
            logger.error("File Too Big | Size of the file is larger than Integer.MAX_VALUE [" + Integer.MAX_VALUE + "]");
            return null;
        }
        byte[] buffer = new byte[(int) size];
        // readFully blocks until the buffer is full and throws EOFException, an IOException, if
        // the stream ends early, so a truncated entry is caught and logged in getClassData.
        new DataInputStream(is).readFully(buffer);
        return buffer;
    }
}
