/*
 * A jBPM action handler that reads the metadata file path from a process variable, loads that file
 * with ADI11Parser and stores the brief title it extracts as a new process variable. Every failure
 * surfaces as ExecutionHandlerException.
 */
package com.sysavio.workflow.executionhandler.handlers;

import com.sysavio.workflow.util.adi.ADI11Parser;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * Reads the title from ADI metadata file (refers to variable metadataFilePath) and sets the title in the context
 * under titleBrief property.
 */
public class ADITitleParser implements ActionHandler {

	private static final long serialVersionUID = 6709074445697694794L;

	private static final Logger logger = Logger.getLogger(ADITitleParser.class);

	private static final String METADATA_FILE_PATH_VARIABLE = "metadataFilePath";
	private static final String TITLE_BRIEF_VARIABLE = "titleBrief";


	@Override
	public void execute(ExecutionContext ec) {
		String path = (String) ec.getVariable(METADATA_FILE_PATH_VARIABLE);
		// A null, empty or whitespace-only path fails at once, before any parsing is tried, and
		// the message is prefixed with the process instance.
		if (path == null || path.trim().length() == 0) {
			throw new ExecutionHandlerException(ec.getProcessInstance() + " ADI metadata file path is not defined");
		}
		logger.debug(ec.getProcessInstance() + " path to ADI metadata file is " + path);

		ADI11Parser parser = ADI11Parser.newInstance();
		try {
			parser.load(path);
			String title = parser.getBriefTitle();
			logger.debug(ec.getProcessInstance() + ", read title from ADI metadata: " + title);
			ec.getContextInstance().createVariable(TITLE_BRIEF_VARIABLE, title);
		} catch (Exception e) {
			// A failure in loading, parsing or storing the variable is wrapped with its cause, so
			// callers see a single unchecked exception type.
			throw new ExecutionHandlerException("Failed to read title ", e);
		}
	}

}
