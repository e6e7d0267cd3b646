/*
 * Wraps a token's undo in a Callable that the TokenCallable base obtains through innerCallable, so
 * the token is returned to the caller whether or not undo succeeded.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class UndoSuperProcessToken extends TokenCallable {

  private static final long serialVersionUID = -713148505869885098L;
  
  
  public UndoSuperProcessToken(CustomToken token) {
    super(token);
  }

  /* (non-Javadoc)
   * @see com.sysavio.workflow.driver.internal.callable.TokenCallable#innerCallable(com.sysavio.workflow.core.CustomToken)
   */
  @Override
  protected Callable<CustomToken> innerCallable(final CustomToken token) {
    return new Callable<CustomToken>() {
      @Override public CustomToken call() throws Exception {
        try {
          token.undo();
        }
        catch (Throwable t) { 
          // Catching Throwable means an undo failure is only logged, never rethrown.
          Logger.getLogger(UndoSuperProcessToken.class).error(token, t);
        }
        return token;
      }
    };
  }

}
