/*
 * Turns a zipped process archive file into a WorkflowTemplate by parsing it as a jBPM process
 * definition.
 */
package com.sysavio.workflow.driver.template.watch;

import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.driver.template.TemplateReaderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipInputStream;

import org.jbpm.graph.def.ProcessDefinition;

public class PackagedTemplateFileListener extends AbstractFileListener {
	
	@Override
	protected WorkflowTemplate read(File file) {
		
		ZipInputStream zipInputStream = null;
		try {
			zipInputStream = new ZipInputStream(new FileInputStream(file));
			ProcessDefinition processDefinition = ProcessDefinition.parseParZipInputStream(zipInputStream);
			// The cast succeeds only when the parsed definition object is itself a
			// WorkflowTemplate.
			return (WorkflowTemplate) processDefinition;
		} 
		catch (FileNotFoundException e) {
			// A file that cannot be opened is reported as a TemplateReaderException naming its
			// absolute path.
			throw new TemplateReaderException("Failed to read template " + file.getAbsolutePath(), e);
		}
		finally {
			// The stream is null when opening failed, so there is nothing to close in that case.
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					throw new TemplateReaderException("Failed to read template " + file.getAbsolutePath(), e);
				}
			}
		}
	}
}
