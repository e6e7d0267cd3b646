package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class reads plain template files and returns a {@link WorkflowTemplate} object
 */
public class FileReader extends AbstractTemplateReader implements ITemplateReader {
    
    /**
     * Instantiates a new file reader.
     *
     * @param file the file
     */
    public FileReader(File file) {
        super(file);
    }

    /* (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractTemplateReader#getInputStream()
     */
    @Override
    protected InputStream getInputStream() throws IOException {
        // Each call opens a new stream. A missing file raises FileNotFoundException, which read()
        // reports as a template that does not exist.
        return new FileInputStream(file);
    }
}
