package com.sysavio.workflow.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Customized classloader for use in the Workflow System.
 * The purpose of this class is to load classes from the jars in a specific
 * Directory only. The directory parameter should be given in
 * the constructor.
 */
public class ClientExtensionClassLoader extends ClassLoader {
   
	private static final Logger LOGGER = Logger.getLogger(ClientExtensionClassLoader.class);
	/**
	 * findClass trims this field in place the first time it finds a directory.
	 */
	private String dir; 
		
	/**
	 * Constructor
	 * 
	 * @param dir
	 * 		-Directory path to the jars
	 * @param parent
	 * 		-Classloader of the hierarchy
	 */
    public ClientExtensionClassLoader(String dir, ClassLoader parent) {
        // loadClass asks the parent first, so findClass runs only for classes the parent cannot
        // supply.
        super(parent);
    	this.dir = dir;
    }
    
    /* @see java.lang.ClassLoader#findResource(java.lang.String)
     * 
     * Return a properly formatted URL for the resource within the folder being searched
     */
    @Override
    protected URL findResource(String name){
    	
    	LOGGER.debug("Loading resource "+name + " from "+dir);
    	try {
			// Returns a file URL under dir if the file exists, else a URL into the first jar
			// holding the entry, else null.
			File file = new File(dir + File.separator + name);
			if (file.exists()) {
				return file.toURI().toURL();
			}
			File[] jarFiles = dir == null ? null : getJarFiles(dir);
			if (jarFiles != null) {
				for (File jarFile : jarFiles) {
					JarFile jf = null;
					try {
						jf = new JarFile(jarFile);
						if (jf.getJarEntry(name) != null) {
							return new URL("jar:" + jarFile.toURI().toURL() + "!/" + name);
						}
					} catch (IOException e) {
						LOGGER.warn("Ignoring file: " + jarFile, e);
					} finally {
						if (jf != null) {
							closeJar(jf);
						}
					}
				}
			}
		} catch (MalformedURLException e) {
			LOGGER.warn("Invalid path to resource: "+name,e);
		}
    	return null;
    }
        
    /** 
     * Find the class if it is found within the Directory specified.
     * Acceptable Parameter eg."test.test.Runnable"
     * If the class is not found raise a ClassNotFoundException
     */
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException { 
    	// A null, blank or non-directory dir throws IllegalArgumentException rather than
    	// ClassNotFoundException, so callers catching only the latter will see it propagate.
    	if (dir != null && !dir.trim().equals("")) {
            if (new File(dir.trim()).isDirectory()) {
                dir = dir.trim();
                byte[] data = getClassData(dir, name);
                if(data == null){
                    throw new ClassNotFoundException(name);
                }
                Class<?> c = defineClass(name, data, 0, data.length);
                if(c == null){
                    throw new ClassNotFoundException(name);
                }
                return c;
            } else {
                String errorMessage = "Not a directory or Directory does not exist. | Dir: [" + dir + "]";
                LOGGER.error(errorMessage);
                throw new IllegalArgumentException(errorMessage);
            }
        } else {
            String errorMessage = "Invalid directory. | Dir: ["+dir+"]";
            LOGGER.error(errorMessage);
            throw new IllegalArgumentException(errorMessage);
        }
    }

    /**
     * Find the provided class in the jar files in the provided directory
     * 
     * @param dir
     * 		-The directory where the jars are found
     * @param className
     * 		-Name of the class you are looking for
     * @return
     * 		-The class as a byte array
     */
    private byte[] getClassData(String dir, String className) {
        // For example, "a.b.C" becomes the jar entry name "a/b/C.class".
        className = className.replace('.', '/')+".class";
        LOGGER.debug("Dir: " + dir + " | Class: " + className);
        byte[] data = null;
        // Jars are searched in listFiles order, which is unspecified. If several jars hold the
        // same class, which one wins is not fixed.
        File[] jarFiles = getJarFiles(dir);
        if (jarFiles != null) {
            for(File jarFile: jarFiles){
                LOGGER.debug("Examining file: "+jarFile);
                JarFile jf = null;
                try {
                    jf = new JarFile(jarFile);
                } catch (IOException e) {
                    LOGGER.warn("Ignoring file: "+jarFile,e);
                    continue;
                }
                LOGGER.debug("Jar File Name: " + jf.getName());
                JarEntry jarEntry = jf.getJarEntry(className);
                if (jarEntry != null) {
                    long size = jarEntry.getSize();
                    // An entry of unknown size (-1) is not read, so the class is reported as not
                    // found.
                    if (size == -1) {
                        LOGGER.error("Size not obtainable | Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry);
                    } else {
                        LOGGER.debug("Jar File Entry: " + jarEntry + " | Size: " + size);
                        try {
                            data = getBytes(jf.getInputStream(jarEntry), size);
                        } catch (IOException e) {
                            LOGGER.error("Error in getting data from jar entry. " +
                                    "Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry,e);
                        }
                    }
                    // The first jar containing the class decides the result
                    closeJar(jf);
                    break;
                }
                closeJar(jf);
            }
        } else {
            LOGGER.warn("Dir: " + dir + " does not exist or " +
                    "No files with extension \".jar\" found in the directory");
        }
        return data;
    }

    private void closeJar(JarFile jf) {
        // Closing the jar file also closes any entry streams opened from it.
        try {
            jf.close();
        } catch (IOException e) {
            LOGGER.warn("Error closing file: " + jf.getName(), e);
        }
    }

    private File[] getJarFiles(String dir) {
        File f = new File(dir);
        File[] files = f.listFiles(new FilenameFilter(){
            public boolean accept(File dir, String name) {
                // The extension match ignores case, so ".JAR" files are searched too.
                if (name.toLowerCase().endsWith(".jar")){
                    return true;
                }
                return false;
            }
        });
        // null when the directory is missing or unreadable, and an empty array when it holds no
        // jars.
        return files;
    }

    private byte[] getBytes(InputStream is, long size) throws IOException {
        // Larger sizes would overflow the int cast below.
        if (size > Integer.MAX_VALUE) {
            LOGGER.error("File Too Big | Size of the file is larger than Integer.MAX_VALUE ["+Integer.MAX_VALUE+"]");
            return null;
        } 
        byte[] buffer = new byte[(int)size];
        DataInputStream dis = new DataInputStream(is);
        // readFully throws EOFException if the entry ends before size bytes.
        dis.readFully(buffer);
        return buffer;
    }
    
}
