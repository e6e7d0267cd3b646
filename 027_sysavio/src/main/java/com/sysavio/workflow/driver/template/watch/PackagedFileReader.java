/*
 * Pulls processdefinition.xml out of a zipped process archive and serves it to the shared template
 * reading logic as an in-memory stream.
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
import org.springframework.util.Assert;

/**
 * Reads the process definition from a packaged process archive.
 */
public class PackagedFileReader extends AbstractTemplateReader implements ITemplateReader {
	public PackagedFileReader(File file) {
		Assert.notNull(file, "file cannot be null");
		this.file = file;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(file));
			final ProcessArchive par = new ProcessArchive(zipInputStream);
			// The entry is read fully into bytes, so the zip stream can be closed in finally while
			// the returned stream stays usable.
			final byte[] bytes = par.getEntry("processdefinition.xml");
			// An archive without this entry fails with a JpdlException instead of yielding an
			// empty stream.
			if (bytes == null) {
				throw new JpdlException("No processdefinition.xml inside process archive " + file.getAbsolutePath());
			}
			return new ByteArrayInputStream(bytes);
		} catch (IOException e) {
			throw new TemplateReaderException("Failed to read template " + file.getAbsolutePath(), e);
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException ignored) {

				}
			}
		}
	}
}
