package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;

/**
 * Subclass of {@link AbstractFileListener} that reads plain workflow
 * template files
 */
public class FileListener extends AbstractFileListener {
    
    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractFileListener#getReader(java.io.File)
     */
    @Override
    protected ITemplateReader getReader(File file) {
        // Each created file gets its own reader, which parses it as plain template XML.
        return new FileReader(file);
    }
}
