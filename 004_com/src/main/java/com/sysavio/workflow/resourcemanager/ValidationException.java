package com.sysavio.workflow.resourcemanager;

import com.sysavio.workflow.resourcemanager.util.ErrorMessages;

import java.util.ArrayList;
import java.util.List;

/**
 * An extension of Exception suited for providing details about errors found during resource validation.
 */
public class ValidationException extends Exception
{
    /**
     * Used for Java serialization.
     */
    private static final long serialVersionUID = 4438910236680577181L;

    /**
     * List of error codes, mapped to error messages using ErrorMessages.
     */
    private List<String> errorCodes = new ArrayList<String>();

    /**
     * Gets the error codes contained in this Exception.
     *
     * @return a List of error codes contained in this Exception.
     */
    public List<String> getErrorCodes()
    {
        // Returns the internal list itself, so changes by the caller alter what getMessage
        // reports.
        return this.errorCodes;
    }

    /**
     * Sets the error codes in this Exception from the given List.
     *
     * @param newErrorCodes A List of error codes to set.
     */
    public void setErrorCodes(List<String> newErrorCodes)
    {
        // Contents are copied rather than the list kept; null clears all codes.
        this.errorCodes.clear();

        if (newErrorCodes != null)
        {
            this.errorCodes.addAll(newErrorCodes);
        }
    }

    /**
     * Adds the given error code to the list of error codes.
     *
     * @param newErrorCode an error code to add.
     */
    public void addErrorCode(String newErrorCode)
    {
        // Null codes are ignored; duplicates are kept and reported twice.
        if (newErrorCode != null)
        {
            this.errorCodes.add(newErrorCode);
        }
    }

    /**
     * Gets a detailed Exception message that includes the message for each error code.
     */
    @Override
    public String getMessage()
    {
        // With codes A and B this gives the header "There are 2 validation errors present."
        // followed by "A: ..." and "B: ..." on their own lines. With no codes only the header
        // remains.
        String msg = "There are " + errorCodes.size() + " validation errors present.";
        String newline = System.getProperty("line.separator");

        for (String code : errorCodes)
        {
            msg += newline;
            msg += code + ": " + ErrorMessages.getErrorMessage(code);
        }

        return msg;
    }
}
