/*
 * Opens a zip process archive and returns its processdefinition.xml entry as an in-memory stream,
 * which AbstractTemplateReader.read() then parses.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.driver.template.ITemplateReader;
import com.sysavio.workflow.driver.template.TemplateReaderException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipInputStream;

import org.jbpm.jpdl.JpdlException;
import org.jbpm.jpdl.par.ProcessArchive;

/**
 * This class reads packaged template files (process archives) and returns a {@link WorkflowTemplate} object
 */
public class PackagedFileReader extends AbstractTemplateReader implements ITemplateReader {

    /**
     * Instantiates a new file reader.
     *
     * @param file the file
     */
    public PackagedFileReader(File file) {
        super(file);
    }

    /*
     * (non-Javadoc)
     * @see com.sysavio.workflow.driver.template.watch.AbstractTemplateReader#getInputStream()
     */
    @Override
    protected InputStream getInputStream() throws IOException {
        
        // Declared outside the try so the finally block can close it.
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream =
                    new ZipInputStream((new FileInputStream(file)));
            ProcessArchive par = new ProcessArchive(zipInputStream);
            // The entry is held as a byte array, so closing the zip stream in finally does not
            // affect the returned stream.
            byte[] bytes = par.getEntry("processdefinition.xml");
            // JpdlException is not an IOException, so it skips the catch below and read() wraps it
            // as "Failed to read template".
            if (bytes == null) {
                throw new JpdlException("No processdefinition.xml inside process archive " +
                        file.getAbsolutePath());
            }
            return new ByteArrayInputStream(bytes);
            
        } catch (IOException e) {
            // Converted here, so read() rethrows it as it is instead of reporting "does not
            // exist".
            throw new TemplateReaderException("Failed to read template " +
                    file.getAbsolutePath(), e);
        } finally {
            if (zipInputStream!=null) {
                try {
                    zipInputStream.close();
                } catch (IOException e) {
                    // ignore 
                }
            }
        }
    }

}
