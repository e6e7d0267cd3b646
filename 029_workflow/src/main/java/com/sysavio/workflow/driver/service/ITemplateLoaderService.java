package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.driver.template.ITemplateReader;

import java.io.File;

/**
 * Service whose single operation compiles a template file using the supplied reader.
 */
public interface ITemplateLoaderService extends Service
{
	/**
	 * Run a workflow Java compiler for a pre-compiled template file 
	 *
	 */
	public void runCompiler(File file, ITemplateReader reader);
}
