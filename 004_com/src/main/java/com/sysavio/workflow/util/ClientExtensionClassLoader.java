package com.sysavio.workflow.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Defines classes from the .jar files in one directory. Under standard ClassLoader delegation,
 * findClass runs only after the parent fails, so a class the parent can see is never taken from
 * these jars.
 */
public class ClientExtensionClassLoader extends ClassLoader {
    private static final Logger logger =
        Logger.getLogger (ClientExtensionClassLoader.class);

    private String dir;
    
    /**
     * The constructor assigns the specified directory and parent to class member
     * fields to be used throughout the life of this class loader.  This crates 
     * the ExtensionClassLoader and allows for it to find the passed in parent
     * class loader.
     * @param dir The directory that contains the classes, this parameter cannot be null.
     * @param parent the parent class loader to be used when an external .jar 
     * file is not dynamically loaded with class definition.
     */
    public ClientExtensionClassLoader(String dir, ClassLoader parent) {
        super(parent);
        this.dir = dir;
    }
    
	/**
	 * @param name: Complete name of the java class including the package name.
	 * IE: com.quickcounter.basic.BasicScheduler
	 * Looks the class up in the .jar files of the configured directory and
	 * defines it from the bytes found there.
	 */
	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		// The directory is checked on every lookup rather than at construction. A bad directory
		// therefore surfaces as IllegalArgumentException from loadClass, not
		// ClassNotFoundException.
		if(dir == null || dir.trim().equals("")) {
			String errorMessage = "Invalid directory. | Dir: [" + dir + "]";
			logger.error(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
		
		if(!(new File(dir.trim()).isDirectory())) {
			String errorMessage = "Not a directory or Directory does not exist. | Dir: [" + dir + "]";
			logger.error(errorMessage);
			throw new IllegalArgumentException(errorMessage);
		}
		
		// The trimmed value is stored, so later lookups use it directly.
		dir = dir.trim();
		
		byte[] data = getClassData(dir, name);
		
		if(data == null) {
			throw new ClassNotFoundException(name);
		}
		
		Class<?> c = defineClass(name, data, 0, data.length);
		
		if(c == null) {
			throw new ClassNotFoundException(name);
		}
		
		return c;
	}
	
	private byte[] getClassData(String dir, String className) {
		// Converts the binary name to a jar entry path, so a.b.C becomes a/b/C.class.
		className = className.replace('.', '/') + ".class";
		logger.debug("Dir: " + dir + " | Class: " + className);
		
		File[] jarFiles = getJarFiles(dir);
		
		if(jarFiles != null) {
			// Jars are searched in listFiles order, which is unspecified, and the first jar
			// holding the entry wins.
			for (File jarFile : jarFiles) {
				logger.debug("Examining file: " + jarFile);
				
				JarFile jf = null;
				try {
					jf = new JarFile(jarFile);
				} catch (IOException e) {
					logger.warn("Ignoring file: " + jarFile, e);
					// A jar that cannot be opened is skipped, and the search continues with the
					// next one.
					continue;
				}
				
				logger.debug("Jar File Name: " + jf.getName());
				JarEntry jarEntry = jf.getJarEntry(className);
				
				if(jarEntry != null) {
					long size = jarEntry.getSize();
					// An unknown size (-1) ends the search with null instead of trying later jars,
					// and findClass then throws ClassNotFoundException.
					if(size == -1) {
						logger.error("Size not obtainable | Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry);
						closeJar(jf);
						return null;
					}
					
					logger.debug("Jar File Entry: " + jarEntry + " | Size: " + size);
					
					byte[] data = null;
					try {
						data = getBytes(jf.getInputStream(jarEntry), size);
					} catch (IOException e) {
						logger.error("Error in getting data from jar entry. Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry, e);
					}
					closeJar(jf);
					return data;
				}
				closeJar(jf);
			}
		}
		else {
			logger.warn("Dir: " + dir + " does not exist or No files with extension \".jar\" found in the directory");
		}
		
		return null;
	}
	
	private void closeJar(JarFile jf) {
		// Closing the jar file also closes any entry streams opened from it.
		try {
			jf.close();
		} catch (IOException e) {
			logger.warn("Error closing file: " + jf.getName(), e);
		}
	}
	
	/**
	 * listFiles returns null when the path is not a readable directory. The extension match
	 * ignores case, so ".JAR" is accepted.
	 */
	private File[] getJarFiles(String dir) {
		File f = new File(dir);
		
		return f.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if(name.toLowerCase().endsWith(".jar")) {
					return true;
				}
				
				return false;
			}
		});
	}
	
	private byte[] getBytes(InputStream stream, long size) throws IOException {
		// Java arrays are int-indexed, so a larger entry cannot be buffered.
		if(size > Integer.MAX_VALUE) {
			logger.error("File Too Big | Size of the file is larger than Integer.MAX_VALUE [" + Integer.MAX_VALUE + "]");
			
			return null;
		}
		
		byte[] buffer = new byte[(int) size];
		
		// readFully blocks until the buffer is full, or throws EOFException if the stream ends
		// early.
		new DataInputStream(stream).readFully(buffer);
		
		return buffer;
	}

}
