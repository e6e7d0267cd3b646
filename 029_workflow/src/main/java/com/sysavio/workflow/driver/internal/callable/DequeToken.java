/*
 * Dequeues a token: marks its paused asynchronous message node, records the dequeue in the
 * counter, then calls dequeue on the token.
 */
package com.sysavio.workflow.driver.internal.callable;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.graph.ErrorCategory;
import com.sysavio.workflow.driver.internal.IncomingMessageService;

import org.apache.log4j.Logger;

public class DequeToken extends LocalTokenCallable {

   public DequeToken(CustomToken token) { super(token); }

   @Override
   public CustomToken call() {
      try {
         IncomingMessageService.markedPausedAsynMessageNode(token);
         counter().dequeued(token);
         token.dequeue();
      } catch (StackOverflowError e) {
         handleStackOverflowError(token, e);
      } catch (Throwable t) {
         Logger.getLogger(DequeToken.class).error(token, t);
      }
      return token;
   }

   protected void handleStackOverflowError(CustomToken token, Throwable t) {
      Logger.getLogger(DequeToken.class).warn(token + " overflowed stack");
      token.fail(ErrorCategory.INFINITE_LOOP, t);
   }
}
