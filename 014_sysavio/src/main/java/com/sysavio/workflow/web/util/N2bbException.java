package com.sysavio.workflow.web.util;

/**
 * <p/>
 * N2bbException - n2bb exception.
 * 
 */
public class N2bbException extends Exception
{

   /**
    * serialVersionUID
    */
   private static final long serialVersionUID = 4351616772203315343L;

   /**
    * errorCode.
    */
   private String errorCode;

   /**
    * Constructor.
    * 
    * @param errorCode
    */
   public N2bbException(final String errorCode)
   {
      // No message is set, so getMessage() returns null.
      this.errorCode = errorCode;
   }

   /**
    * Constructor.
    * 
    * @param errorCode
    * @param exceptionMessage
    */
   public N2bbException(final String errorCode, final String exceptionMessage)
   {
      super(exceptionMessage);
      this.errorCode = errorCode;
   }

   /**
    * Constructor.
    * 
    * @param errorCode
    * @param exception
    *           - wrap exception.
    */
   public N2bbException(final String errorCode, final Exception exception)
   {
      // The cause must be non-null. Its message becomes this exception's message.
      super(exception.getMessage(), exception);
      this.errorCode = errorCode;
   }

   /**
    * @param errorCode the errorCode to set
    */
   public void setErrorCode(final String errorCode)
   {
      this.errorCode = errorCode;
   }

   /**
    * @return the errorCode
    */
   public String getErrorCode()
   {
      return errorCode;
   }

}
