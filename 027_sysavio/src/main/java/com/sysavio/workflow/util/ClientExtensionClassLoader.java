/*
 * Class loader that reads class bytes and resources from the jar files in one directory, below a
 * given parent loader. Normal ClassLoader delegation asks the parent first, so findClass and
 * findResource only run for names the parent cannot supply. findClass checks the directory and
 * then takes the bytes of the first matching entry found while scanning the directory's .jar
 * files. findResource looks for a plain file under the directory before searching the jars. Jars
 * are opened and closed on each lookup, and nothing is cached.
 */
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
 * <p> Loads classes from a specified directory containing jar files
 * to support dynamic class loading
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class ClientExtensionClassLoader extends ClassLoader {
	private static final Logger LOGGER = Logger.getLogger(ClientExtensionClassLoader.class); 
    // May arrive null or padded with spaces; findClass checks it and then replaces it with the
    // trimmed value.
    private String dir;

    public ClientExtensionClassLoader(String dir, ClassLoader parent) {
    	super(parent);
        this.dir=dir;
    }

    // Returns a file URL under dir if the file exists, else a URL into the first jar holding the
    // entry, else null.
    protected URL findResource(String name) {
    	LOGGER.debug("Loading resource " + name + " from " + dir);
    	try {
    		File file = new File(dir + File.separator + name);
    		if (file.exists()) {
    			return file.toURI().toURL();
    		}
    		// A null dir skips the jar search, and listFiles also returns null when the path is
    		// not a readable directory, so both cases end in null.
    		File[] jarFiles = dir == null ? null : getJarFiles(dir);
    		if (jarFiles != null) {
    			for (File jarFile : jarFiles) {
    				JarFile jf = null;
    				try {
    					jf = new JarFile(jarFile);
    					// The jar is closed in finally even on a hit; the returned jar: URL names
    					// the file and the entry, so reading it opens the jar again.
    					if (jf.getJarEntry(name) != null) {
    						return new URL("jar:" + jarFile.toURI().toURL() + "!/" + name);
    					}
    				} catch (IOException ioe) {
    					LOGGER.warn("Ignoring file: " + jarFile, ioe);
    				} finally {
    					closeJarFile(jf);
    				}
    			}
    		}
    	}
    	catch(MalformedURLException mue) {
    		LOGGER.warn("Invalid path to resource: " + name, mue);
    	}
    	return null;
    }
    
    
    @Override
    protected Class findClass(String name) throws ClassNotFoundException 
    { 
    	// Callers of loadClass get an IllegalArgumentException here, not a ClassNotFoundException,
    	// when the directory is blank or missing.
    	if( dir == null || dir.trim().equals("") ){
    	   String errorMessage = "Invalid directory. | Dir: ["+dir+"]";
    	   LOGGER.error(errorMessage);
    	   throw new IllegalArgumentException(errorMessage);
    	}
    	
    	// dir configuration MUST BE A DIRECTORY
    	File testDirectory = new File(dir.trim());
    	if( !testDirectory.isDirectory() ){
    		String errorMessage = "Not a directory or Directory does not exist. | Dir: ["+dir+"]";
    		LOGGER.error(errorMessage);
    		throw new IllegalArgumentException(errorMessage);
    	}

    	// strip surrounding whitespace from the directory path
    	dir = dir.trim();
    	
        byte[] data = getClassData(dir, name); 
        // An empty array covers every miss: no jars, no entry, unknown size, a read error or an
        // oversized entry.
        if (data.length < 1 )
        	throw new ClassNotFoundException(name);
        
        Class c = defineClass(name, data, 0, data.length);
        if (c == null)
        	throw new ClassNotFoundException(name);
        
        return c;
        
    }

    private byte[] getClassData(String dir, String className){
    	
    	// Example: "com.acme.Foo" becomes "com/acme/Foo.class", the entry name inside a jar.
    	className = className.replace('.', '/') + ".class";
    	LOGGER.debug("Dir: "+dir+" | Class: "+className);
    	byte[] data = new byte[0];
    	
    	File[] jarFiles = getJarFiles(dir);
    	if( jarFiles == null ){
    		LOGGER.warn("Dir: "+ dir + " does not exist or No files with extension \".jar\" found in the directory");
    		return data;
    	}
    	
    	// examine each file in the directory of jar extension
    	JarFile jf = null;
    	// listFiles gives no order guarantee, so when two jars hold the same class, which one wins
    	// depends on the listing.
    	for( File jarFile : jarFiles ){
    		// open the JAR File
    		LOGGER.debug("Examining file: " + jarFile);
    		try {
    			jf = new JarFile(jarFile);
    		} catch (IOException ioe) {
    			LOGGER.warn("Ignoring file: " + jarFile, ioe);
    			continue;
    		}
    		LOGGER.debug("Jar File Name is: " + jf.getName());
			
    		// get the class entry from the jar file
    		JarEntry jarEntry = jf.getJarEntry(className);
    		if( jarEntry != null ){
    			long size = jarEntry.getSize();
    			// An entry of unknown size ends the whole search, not just this jar, so later jars
    			// are never examined.
    			if( size == -1 ){
    				LOGGER.error("Size not obtainable | Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry);
    				closeJarFile(jf);
    				return data;
    			}
    			LOGGER.debug("Jar File Entry: "+jarEntry+" | Size: "+size);
    			try{
    				// If reading fails, data is still the empty array it started as, which
    				// findClass turns into ClassNotFoundException.
    				data = getBytes(jf.getInputStream(jarEntry), size);
    			}
    			catch(IOException ioe){
    				LOGGER.error("Error in getting data from jar entry. "
    						+"Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry, ioe);
    			}
    			closeJarFile(jf);
    			return data;
    		}
    		closeJarFile(jf);
    	}
    	
		return data;
    }
    
    private void closeJarFile(JarFile jf){
    	try {
			if( jf != null ) jf.close();
		} catch (IOException e) {
			LOGGER.warn("Close JarFile failed", e);
		}
    }

    
    private File[] getJarFiles(String dir){
    	File f = new File(dir);
    	File[] matchingFiles = f.listFiles(new FilenameFilter() {
    	    public boolean accept(File dir, String name) {
    	        // The match ignores case, so "LIB.JAR" is accepted as well as "lib.jar".
    	        return name.toLowerCase().endsWith(".jar");
    	    }
    	});
    	return matchingFiles;
    }
    
    // readFully throws EOFException if the stream ends before size bytes, and that is logged by
    // the caller as a read error.
    private byte[] getBytes(InputStream is, long size) throws IOException {

        // A byte array can hold at most Integer.MAX_VALUE bytes
        if (size > Integer.MAX_VALUE) {
        	LOGGER.error("File Too Big | Size of the file is larger than Integer.MAX_VALUE [" + Integer.MAX_VALUE+"]");
        	return new byte[0];

        }

        // Create the byte array to hold the data
        byte[] buffer = new byte[(int)size];

        // Read in the bytes
        new DataInputStream(is).readFully(buffer);

        // return the byte buffer
        return buffer;
    }
}
