/*
 * Template reading error built from a jPDL problem list or a message, with a toString that lists
 * only the serious problems.
 */
package com.sysavio.workflow.driver.template;

import java.util.List;

import org.jbpm.jpdl.JpdlException;
import org.jbpm.jpdl.xml.Problem;

/**
 * Thrown when template is being read and a problem arises
 *
 */
public class TemplateReaderException extends JpdlException {
	private static final long serialVersionUID = 2114765932418405999L;

	public TemplateReaderException(List<Problem> problems) {
		super(problems);
	}
	
	public TemplateReaderException(String message, Throwable cause) {
		super(message, cause);
	}
	
	public TemplateReaderException(String message) {
		super(message);
	}

	/**
	 * Output is the class name, a colon, a line separator, then each ERROR or FATAL problem on its
	 * own line; problems at other levels are left out.
	 */
	@Override
	public String toString() {
		String s = getClass().getName();
		String message = System.getProperty("line.separator");

		for (Problem problem : problems) {
			if (problem.getLevel() == Problem.LEVEL_ERROR || problem.getLevel() == Problem.LEVEL_FATAL) {
				message += problem + System.getProperty("line.separator");
			}
		}
		return s + ": " + message;
	}
}
