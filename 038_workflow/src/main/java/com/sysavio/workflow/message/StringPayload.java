package com.sysavio.workflow.message;

/**
 * This object contains the content instance data for messages, including
 * a string representation of arguments to commands or responses.  The payload
 * is a simple string that any entity in the message flow can parse.
 */
public class StringPayload 
    extends AbstractPayload
{
	/**
	 * Content starts empty, so getContent returns an empty string before anything is set.
	 */
	private StringBuffer stringPayload = new StringBuffer();

	/**
	 * Default constructor for StringPayload.
	 * 
	 */
	public StringPayload()
    {
        super();
    }
	
	/**
	 * Constructor for StringPayload.
	 * 
	 * @param content This is the String data that this method contains
	 */
	public StringPayload(String content)
	{
		super();
		// A null argument appends the text "null", as StringBuffer does.
		stringPayload.append(content);
	}

	/**
	 * Returns the content of the StringPayload.
	 * 
	 * @return The String content of this StringPayload.
	 */
	public String getContent()
	{
		return stringPayload.toString();
	}

    /**
     * Sets the content for the StringPayload.
     * 
     * @param content This is the String data that this method contains
     */
    public void setContent(String content)
    {
        // Clearing first makes this a replace, unlike appendContent.
        stringPayload.setLength(0);
        stringPayload.append(content);
    }
	
    /**
     * Appends to the content for the StringPayload.
     * 
     * @param content This is the String data to be added
     */
    public void appendContent(String content)
    {
        // Adds to the end: appending "b" to "a" gives "ab".
        stringPayload.append(content);
    }
	
	/**
	 * Returns a String representation of this object.
	 * 
	 * @return a String representation of this object
	 */
	@Override
	public String toString()
	{
	    return "Payload Content: " + getContent();
	}

}
