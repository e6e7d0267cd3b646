/*
 * Loads class bytes from the jar files in one directory when the parent loader cannot supply a
 * class. findClass, which ClassLoader.loadClass calls after parent delegation fails, validates and
 * trims the directory, asks getClassData for the bytes and defines the class. getClassData lists
 * the directory's .jar files, opens each in turn and returns the bytes of the first matching
 * entry, read through getBytes. An unusable directory throws IllegalArgumentException, and every
 * other lookup failure ends as ClassNotFoundException.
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

/**
 * Loads classes from the jar files found in a given directory.
 */
public class ClientExtensionClassLoader extends ClassLoader {
  private static final Logger logger = Logger.getLogger(ClientExtensionClassLoader.class);

  private String dir;

  public ClientExtensionClassLoader(String dir, ClassLoader parent) {
    super(parent);
    this.dir = dir;
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    // The directory is checked on each lookup rather than in the constructor, so a loader built
    // with a blank or missing directory fails only when a class is actually searched for.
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

    // Stores the trimmed value so that this and later searches use the path without surrounding
    // spaces.
    dir = dir.trim();

    byte[] data = getClassData(dir, name);

    // Null covers several cases: no jars, no matching entry, an entry of unknown size, a read
    // error or an entry too large to buffer.
    if(data == null) {
      //	Might be a class that is provided by another Class Loader
      throw new ClassNotFoundException(name);
    }

    Class<?> c = defineClass(name, data, 0, data.length);

    if(c == null) {
      //	Class definition is absent or invalid
      throw new ClassNotFoundException(name);
    }

    return c;
  }



  private byte[] getClassData(String dir, String className) {
    // Turns a binary name into a jar entry path, so com.acme.Foo becomes com/acme/Foo.class and
    // com.acme.Foo$Bar becomes com/acme/Foo$Bar.class.
    className = className.replace('.','/') + ".class";

    logger.debug("Dir: " + dir + " | Class: " + className);

    File[] jarFiles = getJarFiles(dir);

    if (jarFiles == null) {
      logger.warn("Dir: " + dir + " does not exist or No files with extension \".jar\" found in the directory");
      return null;
    }

    // Jars are searched in listFiles order, which is not specified, so when two jars hold the same
    // class the one used is not fixed.
    for (File jarFile : jarFiles) {
      logger.debug("Examining file: " + jarFile);

      JarFile jf = null;

      try {
        jf = new JarFile(jarFile);
      }
      catch (IOException e) {
      //	Might not be an jar file.
        logger.warn("Ignoring file: " + jarFile, e);
        continue;
      }

      logger.debug("Jar File Name: " + jf.getName());

      JarEntry jarEntry = jf.getJarEntry(className);

      if (jarEntry != null) {
        long size = jarEntry.getSize();

        // A size of -1 means the jar does not record the entry's size; the whole search stops here
        // instead of trying the remaining jars.
        if(size == -1) {
          logger.error("Size not obtainable | Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry);
          closeJar(jf);
          return null;
        }

        logger.debug("Jar File Entry: " + jarEntry + " | Size: " + size);

        byte[] data = null;

        try {
          data = getBytes(jf.getInputStream(jarEntry), size);
        }
        catch (IOException e) {
          logger.error("Error in getting data from jar entry. "
                    + "Jar File Name: " + jf.getName() + " | Jar File Entry: " + jarEntry, e);
          closeJar(jf);
          return data;
        }

        closeJar(jf);
        return data;
      }
      // No matching entry in this jar, so it is closed before moving on to the next one.
      closeJar(jf);
    }

    return null;
  }

  private void closeJar(JarFile jf) {
    // Closing the jar file also closes any entry streams opened from it.
    try {
      jf.close();
    }
    catch (IOException e) {
      logger.warn("Error closing file: " + jf.getName(), e);
    }
  }
  
  
  
  

  private File[] getJarFiles(String dir) {
    File f = new File(dir);
    File[] files = f.listFiles(new FilenameFilter() {

      @Override
      public boolean accept(File dir, String name) {
        // The extension test ignores case, so LIB.JAR is picked up too.
        if(name.toLowerCase().endsWith(".jar"))
          return true;
        else
          return false;
      }

    });

    // listFiles returns null when the path is not a readable directory, and an empty array when
    // there are no jars; in the empty case getClassData's loop does not run and it returns null.
    return files;
  }




  private byte[] getBytes(InputStream is, long size) throws IOException {
    // Java arrays are int-indexed, so a larger entry cannot be buffered; returning null makes
    // findClass throw ClassNotFoundException.
    if(size > Integer.MAX_VALUE) {
      logger.error("File Too Big " + "| Size of the file is larger than Integer.MAX_VALUE [" + Integer.MAX_VALUE + "]");
      return null;
    }

    byte[] buffer = new byte[(int) size];
    // readFully blocks until exactly size bytes arrive and throws EOFException if the stream ends
    // early; that IOException is caught in getClassData.
    new DataInputStream(is).readFully(buffer);
    return buffer;
  }
}
