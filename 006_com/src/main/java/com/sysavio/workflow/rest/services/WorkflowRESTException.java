package com.sysavio.workflow.rest.services;

public class WorkflowRESTException extends Exception
{
	private static final long serialVersionUID = 1L;
	String error = null;

	public WorkflowRESTException (String error)
	{
		this.error = error;
	}

	public String getErrorAsJSON()
	{
		// escape backslashes and quotes so the message stays inside the JSON string
		String escaped = String.valueOf(error).replace("\\", "\\\\").replace("\"", "\\\"");
		String jsonError = "{\"Errors\":{\"Error\":[\"" + escaped +"\" ] }}";
		return jsonError;
	}
	
	public String getMessage()
	{
		return error;
	}
}
