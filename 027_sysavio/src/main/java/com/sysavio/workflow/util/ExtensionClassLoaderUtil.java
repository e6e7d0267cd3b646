/*
 * Holds one shared ClientExtensionClassLoader built from the "clientClassesDirectory" property and
 * replaces it with a fresh one when jar files in that folder change. loadClass holds the read lock
 * while loading, and creation or replacement holds the write lock, so a swap waits for loads in
 * progress. The first call creates the loader and starts a folder monitor whose callback rebuilds
 * it. Classes from changed jars therefore come from a new loader, while classes already loaded
 * stay tied to the old one.
 */
package com.sysavio.workflow.util;

import com.sysavio.neptune.file.FolderMonitor;
import com.sysavio.neptune.file.Watcher;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

public class ExtensionClassLoaderUtil {
	private volatile static ClientExtensionClassLoader clientExtensionClassLoader;
    /**
     * A fair lock hands out locks in arrival order, so a waiting swap is not starved by a steady
     * stream of loads.
     */
    private static ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);
    private static Logger log = Logger.getLogger(ExtensionClassLoaderUtil.class);
    private static FolderMonitor folderMonitor;
    
    /**
     * Loads class with ClientExtensionClassLoader
     * @param className - name of the class to load
     * @return class loaded by extension class loader
     * @throws Exception
     */
	public static Class<?> loadClass(String className) throws Exception {
		// The loader is read before the read lock is taken, so a swap landing in between still
		// lets this call use the old loader.
		final ClassLoader loader = getClientExtensionClassLoader();
		final Lock loadClass = lock.readLock();
		loadClass.lock();
		try{
			return loader.loadClass(className);
		}		
		finally{
			loadClass.unlock();
		}
	}

	
	
	private static ClassLoader getClientExtensionClassLoader() throws Exception{
		if(clientExtensionClassLoader == null){
			final Lock updateClassLoader = lock.writeLock();
			updateClassLoader.lock();
			try{
				// The second check under the write lock makes concurrent first callers create only
				// one loader.
				if(clientExtensionClassLoader == null){
					clientExtensionClassLoader = createClientExtensionClassLoader();
				}
			}
			finally{
				updateClassLoader.unlock();
			}
			
			// Every thread that saw null reaches this, but synchronization and the isAlive check
			// keep a single monitor running, and a monitor that has stopped is replaced.
			monitorClassChange();
		}
		return clientExtensionClassLoader;
		
	}

	private static synchronized void monitorClassChange() throws IOException {
		if(folderMonitor != null && folderMonitor.isAlive()){
			return;
		}
		final Watcher classChangeWatcher = new Watcher(ApplicationProperties.getInstance().getProperty("clientClassesDirectory"), (File f) ->{return f.getName().endsWith(".jar");} ){
			public void onFolderContentsChanged(Path directory) {
				final Lock updateClassLoader = lock.writeLock();
				updateClassLoader.lock();
				try {
					// If creation throws, the field keeps the previous loader.
					clientExtensionClassLoader = createClientExtensionClassLoader();
				} catch (Exception e) {
					log.error("Failed to create new class loader upon class change in folder, dynamic load classed failed", e);
				}
				finally{
					updateClassLoader.unlock();
				}
			}
		};
		folderMonitor = new FolderMonitor(classChangeWatcher);
		folderMonitor.start();
		
		
	}



	private static ClientExtensionClassLoader createClientExtensionClassLoader() throws Exception {
		String dir = ApplicationProperties.getInstance().getProperty("clientClassesDirectory");
		ClassLoader parent = ExtensionClassLoaderUtil.class.getClassLoader();
		return new ClientExtensionClassLoader(dir, parent);
	}
}
