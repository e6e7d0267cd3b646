package com.sysavio.neptune.widgettoolkit.client.remote;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneApplication;

/**
 * The NeptuneAsyncCallback is a call back that is aware of the Neptune Application and that certain exceptions
 * need to be handled in a specific way.
 * 
 * Subclasses must take care of displaying error messages etc to users.
 * 
 * @see ValidationException
 * @see UserNotLoggedInException
 * @see InsufficientRolesException
 */
public abstract class NeptuneAsyncCallback<T> implements AsyncCallback<T> {
  
  /**
   * 
   * Handles the caught exception. 
   * 
   * First the Throwable is given to the application to handle. If the application
   * does not handle it, the onNeptuneFailure method is invoked.
   */
  @Override
  public final void onFailure(Throwable t) {
    // The application singleton must already be set, or this callback throws while handling the
    // failure.
    NeptuneApplication app = NeptuneApplication.getApplication();
    
    // The application gets the first chance at every failure, for example prompting for login.
    // onNeptuneFailure runs only for throwables it declines, never for ones it handled.
    if (!app.handleThrowable(t)) {
      onNeptuneFailure(t);
    }
  }
  
  /**
   * Passes the result to the onNeptuneSuccess method.
   * 
   */
  @Override
  public final void onSuccess(T response) {
    // Both AsyncCallback methods are final, so subclasses cannot bypass the application's failure
    // handling. They override the onNeptune methods instead.
    onNeptuneSuccess(response);
  }

  
  /**
   * Called when an asynchronous call fails to complete normally.
   * 
   * onNeptuneFailure is called if the {@link NeptuneApplication#handleThrowable(Throwable)} method returns
   * false.
   * <p>
   * <b>Important:</b><br/>
   * It is up to subclasses to clear their input as the general rule is to not clear
   * inputs when exceptions occur except for in the case of {@link ValidationException}s.
   * 
   * @param caught The throwable not handled by the application.
   */
  public abstract void onNeptuneFailure(Throwable caught);
  
  /**
   * When an asynchronous call completes successfully, subclasses must implement this method
   * to do something on success (undisable form widgets etc).
   * 
   */
  public abstract void onNeptuneSuccess(T result);
  
}
