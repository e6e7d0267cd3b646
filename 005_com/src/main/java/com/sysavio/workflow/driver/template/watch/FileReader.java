package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.template.ITemplateReader;
import com.sysavio.workflow.driver.template.TemplateReaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A reader to read template definitions from a <code>File</code>. This reader avoids using a
 * <code>ClassLoader</code> looking for resources. The reader will always load from the
 * given file.
 *
 */
public class FileReader implements ITemplateReader {

    private File file;

    public FileReader(File file) {

        if (file == null) {
            throw new NullPointerException();
        }

        this.file = file;
    }

    /**
     * {@inheritDoc}
     */
    public WorkflowTemplate read() {

        WorkflowTemplate template = null;
        FileInputStream in = null;

        try {
            in = new FileInputStream(file);
            template = (WorkflowTemplate) (new WFSJpdlXmlReader(in))
                    .readProcessDefinition();
            return template;
        } catch (TemplateReaderException e) {
            throw e;
        } catch (FileNotFoundException e) {
            throw new TemplateReaderException("Template file does not exist", e);
        } catch (Exception e) {
            throw new TemplateReaderException("Failed to read template " + file.getAbsolutePath(), e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore close failure
                }
            }
        }
    }

}
