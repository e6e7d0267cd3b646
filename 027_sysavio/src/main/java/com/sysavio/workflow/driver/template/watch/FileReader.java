/*
 * Feeds template XML straight from a file on disk to the shared reading logic; each getInputStream
 * call opens a new stream that the caller must close.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.springframework.util.Assert;

public class FileReader extends AbstractTemplateReader implements ITemplateReader {

	public FileReader(File file) {
		Assert.notNull(file, "file cannot be null");
		this.file = file;
	}

	@Override
	protected InputStream getInputStream() throws IOException {
		return new FileInputStream(file);
	}
}
