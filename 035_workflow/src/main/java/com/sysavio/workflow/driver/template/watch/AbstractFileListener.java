package com.sysavio.workflow.driver.template.watch;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.watchpoint.watchfolder.core.IProcess;
import com.sysavio.workflow.core.service.Cluster;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;
import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * The Class AbstractFileListener monitors a folder for new files and 
 * runs the template compiler for each file 
 */
public abstract class AbstractFileListener implements IProcess {
    
    private static final Logger LOGGER = Logger.getLogger(AbstractFileListener.class);

    protected AbstractFileListener() {
       
    }
    
    /* (non-Javadoc)
     * @see com.sysavio.watchpoint.watchfolder.core.IProcess#fileCreated(com.sysavio.watchpoint.watchfolder.core.FileInfo)
     */
    public void fileCreated(FileInfo fileInfo) {
        String path = fileInfo.getAbsolutePath();
        File file = new File(path);
        
        // Files whose name this node does not own are skipped, so the event is dropped here
        // without compiling.
        if (!Cluster.owner(file.getName())) {
            return;
        }
        
        // Runs before the reader is created, so a subclass can prepare the file before it is read.
        preCreate(file);
        
        ITemplateReader reader = getReader(file); 
        // The loader service is looked up on every event rather than cached.
        ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry.getDefault().lookup(ITemplateLoaderService.class);
        service.runCompiler(file, reader);
    }

    /*
     * (non-Javadoc)
     * @see com.sysavio.watchpoint.watchfolder.core.IProcess#fileDeleted(com.sysavio.watchpoint.watchfolder.core.FileInfo)
     */
    public void fileDeleted(FileInfo fileInfo) {
        // Deletions and updates only log; a changed file is not recompiled by this listener.
        LOGGER.warn("Ignoring file deleted event");
    }

    /*
     * (non-Javadoc)
     * @see com.sysavio.watchpoint.watchfolder.core.IProcess#fileUpdated(com.sysavio.watchpoint.watchfolder.core.FileInfo)
     */
    public void fileUpdated(FileInfo fileInfo) {
        LOGGER.warn("Ignoring file updated event");
    }
    
    /**
     * Subclasses may override this method to process the file before it gets submitted for
     * compiling.
     *
     * @param file the file
     */
    protected void preCreate(File file) {
        LOGGER.info("New file " + file.getAbsolutePath());
    }
    
    /**
     * Returns an instance of a file reader for the specified file.
     *
     * @param file the file
     *
     * @return the reader
     */
    protected abstract ITemplateReader getReader(File file);
}
