/*
 * Turns each newly created file into a WorkflowTemplate through the subclass's read and saves it
 * via the registered ITemplateLoaderService. It then moves the file into a folder beside its
 * parent directory: imported on success, rejected on any exception. Delete and update events are
 * only logged.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.watchpoint.watchfolder.core.FileInfo;
import com.sysavio.watchpoint.watchfolder.core.IProcess;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.service.ITemplateLoaderService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public abstract class AbstractFileListener implements IProcess {

    private static final Logger logger = Logger.getLogger(AbstractFileListener.class);

    private static final String REJECTED = "rejected";

    private static final String IMPORTED = "imported";

    protected AbstractFileListener() {
    }

    /**
     * {@inheritDoc}
     */
    public void fileCreated(FileInfo fileInfo) {

        ITemplateLoaderService service = (ITemplateLoaderService) ServiceRegistry
                .getDefault().lookup(ITemplateLoaderService.class);
        String path = fileInfo.getAbsolutePath();
        File file = new File(path);

        preCreate(file);

        try {

            // Any exception from read or save lands in the catch below. postCreate only logs when
            // its move fails, so a failed move does not send the file to rejected.
            WorkflowTemplate template = read(file);
            logger.debug("Loaded template " + template);
            service.save(template);
            postCreate(file);

        } catch (Exception e) {
            logger.error("Failed to ingest template " + path, e);

            // The target is a folder beside the watched one: a file at /w/in/a.xml goes to
            // /w/rejected.
            String dir = file.getParentFile().getParentFile() + File.separator
                    + REJECTED;

            if (!move(dir, file)) {

                logger.warn("Failed to move file " + path
                        + " to the rejected folder");
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void fileDeleted(FileInfo fileInfo) {

        logger.warn("Ignoring file deleted event");
    }

    /**
     * {@inheritDoc}
     */
    public void fileUpdated(FileInfo fileInfo) {

        logger.warn("Ignoring file updated event");
    }

    protected void preCreate(File file) {
        logger.debug("New file " + file.getAbsolutePath());
    }

    protected void postCreate(File file) {

        String dir = file.getParentFile().getParentFile() + File.separator
                + IMPORTED;

        if (!move(dir, file)) {

            logger.warn("Failed to move file " + file.getAbsolutePath()
                    + " to the imported folder");
        }
    }

    /**
     * renameTo does not create the folder and returns false on failure. The new name gets a dash
     * and the current time as yyyy-MM-dd-HHmmss, so a.xml becomes a.xml-<time>, and repeated
     * imports of one name stay apart unless they fall in the same second.
     */
    private boolean move(String dir, File file) {

        String time = new SimpleDateFormat("yyyy-MM-dd-HHmmss")
                .format(new Date());
        return file.renameTo(new File(dir + File.separator + file.getName()
                + "-" + time));
    }

    protected abstract WorkflowTemplate read(File file);
}
