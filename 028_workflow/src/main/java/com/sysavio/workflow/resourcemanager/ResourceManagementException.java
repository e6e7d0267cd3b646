package com.sysavio.workflow.resourcemanager;

/**
 * Base exception class for all ResourceManagement Exceptions
*/
public abstract class ResourceManagementException extends Exception {

    private static final long serialVersionUID = -5016840478529417029L;
    
    /**
     * The error code is null unless it is set. Subclasses can also assign it directly.
     */
    protected String errorCode = null;
    
    /**
     * Default constructor
     */
    public ResourceManagementException() {
    }

    /**
     * Constructor taking a message
     * @param message   The exception message
     */
    public ResourceManagementException(final String message) {
        super( message );
    }
    
    /**
     * Constructor taking a message and a Throwable
     * @param message   The exception message
     * @param cause     The cause Throwable
     */
    public ResourceManagementException(final String message, final Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructor taking a Throwable
     * @param cause The cause Throwable
     */
    public ResourceManagementException(final Throwable cause) {
        // With only a cause, Throwable uses cause.toString() as the message, which getMessage then
        // prefixes with any error code.
        super(cause);
    }

    /**
     * Set the error code
     * @param errorCode	The error code
     */
    public void setErrorCode( final String errorCode )
    {
    	this.errorCode = errorCode;
    }
    
    /**
     * Get the error code
     * @return	The error code, or null if not set
     */
    public String getErrorCode()
    {
    	return this.errorCode;
    }
    
    /*
     * (non-Javadoc)
     * @see java.lang.Throwable#getMessage()
     */
    public String getMessage()
    {
    	// This joins the code and message as "code: message". If only one of them is present, it
    	// is returned alone.
    	String msg = "";
    	
    	if( this.getErrorCode() != null )
    	{
    		msg += this.getErrorCode();    			
    	}
    	
    	if( super.getMessage() != null )
    	{
    		if( msg.length() > 0 )
    		{
    			msg += ": ";
    		}
    		msg += super.getMessage();
    	}
    	
    	// This returns null rather than an empty string when neither is present, matching
    	// Throwable.
    	return msg.length() == 0 ? null : msg;
    }
    
    
    
}
