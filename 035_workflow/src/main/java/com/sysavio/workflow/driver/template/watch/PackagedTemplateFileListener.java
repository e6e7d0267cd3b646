package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;

/**
 * Subclass of {@link AbstractFileListener} that reads packaged
 * template files
 */
public class PackagedTemplateFileListener extends AbstractFileListener {
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractFileListener#getReader(java.io.File)
     */
    @Override
    protected ITemplateReader getReader(File file) {
        // Files seen by this listener are treated as process archives, not plain XML.
        return new PackagedFileReader(file);
    }
}
