/*
 * Checked exception that ITemplateSelector.selectTemplates declares for selection failures. Its
 * four constructors pass message and cause straight to Exception.
 */
package com.sysavio.workflow.messageprocessor.templateselector;

public class TemplateSelectionException extends Exception {

	/**
	 * Fixes the version of the serialized form.
	 */
	private static final long serialVersionUID = -3452092884328728884L;


	public TemplateSelectionException() {
		super();
	}


	public TemplateSelectionException(String message) {
		super(message);
	}


	public TemplateSelectionException(String message, Throwable cause) {
		super(message, cause);
	}


	public TemplateSelectionException(Throwable cause) {
		super(cause);
	}


}
