package com.sysavio.workflow.rest.util;

/* Simple Exception class which can have its string form to written out to a JSON entity
 * 
 */
public class RESTException extends Exception
{
	private static final long serialVersionUID = 1L;
	String error = null;
	
	public RESTException(String error)
	{
		this.error = error;
	}
	
	public String getErrorAsJSON()
	{
		String jsonError = "{\"Errors\":{\"Error\":[\"" + escape(error) + "\" ] }}";
		return jsonError;
	}
        
        public String getMessage()
        {
                return error;
        }
        
        public String getErrorMessage()
        {
            String errorMessage = "{\"message\": \"" + escape(error) + "\"}";
            return errorMessage;
        }
        
	// escapes the text so it can be placed inside a JSON string literal
	private static String escape(String value)
	{
		if (value == null)
			return null;
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
}
