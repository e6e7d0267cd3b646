/*
 * Concrete file listener whose read delegates to FileReader, parsing each new file as jPDL XML.
 */
package com.sysavio.workflow.driver.template;

import com.sysavio.workflow.core.WorkflowTemplate;

import java.io.File;

public class FileListener extends AbstractFileListener {

	@Override
	protected WorkflowTemplate read(File file) {
		return new FileReader(file).read();
	}

}
