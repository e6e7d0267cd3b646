/*
 * A checked exception that carries an error text and renders it as one of two small JSON bodies,
 * escaping the text itself.
 */
package com.sysavio.workflow.rest.util;

public class RESTException extends Exception {

	private static final long serialVersionUID = 1L;
	String error = null;
	
	public RESTException(String errorMsg)  {
		super();
		// The text is kept in its own field instead of being passed to super, which is why
		// getMessage is overridden to return it.
		this.error = errorMsg;
	}
	
	public String getErrorAsJSON()  {
		
		String error = "{\"Errors\":{\"Error\":[\"" + escape(this.error) + "\" ] }}";
		return error;
	}
	
	public String getMessage()	{
		return error;
	}
	
	public String getErrorMessage()  {
		
		String message = "{\"message\": \"" + escape(this.error) + "\"}";
		return message;
	}

	// Escapes the text so it can be embedded in a JSON string literal
	private static String escape(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			// Quotes and backslashes get a backslash prefix, and control characters become
			// six-character unicode escapes.
			if (c == '"' || c == '\\')
				sb.append('\\').append(c);
			else if (c < 0x20)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}
}
