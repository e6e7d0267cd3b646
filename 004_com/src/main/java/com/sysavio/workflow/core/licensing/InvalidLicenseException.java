/*
 * Checked exception for failures while loading or checking a license.
 */
package com.sysavio.workflow.core.licensing;

public class InvalidLicenseException extends Exception {

    private static final long serialVersionUID = 1665211975260013030L;
    private String message = null;
    
    public InvalidLicenseException()
    {
        super();
    }

    public InvalidLicenseException(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
    }

    public InvalidLicenseException(String message) {
        super(message);
        this.message = message;
    }

    public InvalidLicenseException(Throwable cause)
    {
        super(cause);
    }
    
    /**
     * Returns the stored field rather than Throwable's message, so it is null after the
     * no-argument or cause-only constructors and reflects any later setMessage call.
     */
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }


}
