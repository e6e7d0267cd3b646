/*
 * Parses one template file as jPDL XML through WFSJpdlXmlReader, opening and closing the stream
 * itself.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.util.jpdl.WFSJpdlXmlReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileReader implements ITemplateReader {
	private File file;

	public FileReader(File file) {
		if (file == null) {
			throw new NullPointerException();
		}
		this.file = file;
	}
	
	/**
	 * Every failure surfaces as TemplateReaderException: one thrown by parsing passes through
	 * unchanged, a missing file gets a fixed message and anything else names the path. The stream
	 * is closed in all cases, and close errors are swallowed.
	 */
	public WorkflowTemplate read() {
		WorkflowTemplate template = null;
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			WFSJpdlXmlReader reader = new WFSJpdlXmlReader(in);
			template = (WorkflowTemplate)reader.readProcessDefinition();
		} catch (TemplateReaderException e) {
			// just pass along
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
		return template;
	}

}
