/*
 * Stores the bare name of the metadata file, taken from the path in META_FILE_PATH_VAR_NAME, under
 * the variable file-name.
 */
package com.sysavio.workflow.plugins.directv.executionhandlers;

import com.sysavio.workflow.plugins.directv.Path;

import org.apache.commons.io.FilenameUtils;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

public class ExtractMetadataFileNameAction implements ActionHandler {

	private static final long serialVersionUID = -991100424115576139L;

    private static final String FILE_NAME = "file-name";
    
	@Override
	public void execute(ExecutionContext context) throws Exception {
		//  Just get the Metadata file name
		String filename = (String)context.getVariable(Path.META_FILE_PATH_VAR_NAME.toString());
		// getName drops everything up to the last slash or backslash, so /in/meta/a.xml becomes
		// a.xml.
		context.setVariable(FILE_NAME, FilenameUtils.getName(filename));
		
	}

}
