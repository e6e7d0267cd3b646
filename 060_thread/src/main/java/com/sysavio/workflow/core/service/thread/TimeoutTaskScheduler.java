package com.sysavio.workflow.core.service.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

/**
 * A scheduler for timeout tasks.
 */
public class TimeoutTaskScheduler<T> extends Scheduler<T> {

   private ScheduledThreadPoolExecutor timeoutExecutor;

   private static final org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(TimeoutTaskScheduler.class);

   public TimeoutTaskScheduler(String name) {
      this(name, 1, 1);
   }

   public TimeoutTaskScheduler(String name, int coreSize, int max) {
      super(name, coreSize, max);

      this.timeoutExecutor = new ScheduledThreadPoolExecutor(coreSize);
      this.timeoutExecutor.setMaximumPoolSize(max);
   }

   @Override
   public void stop() {
      super.stop();
      this.timeoutExecutor.shutdownNow();
   }

   /**
    * Execute the given task. If its execution time exceeds the given timeout, the user will get a TimeoutException.
    *
    * @param taskExecutionTimeoutMS the task execution timeout in ms
    * @param taskName the task name
    * @param task the task to execute
    * @return the Future
    */
   public Future<T> execute(Callable<T> task, String taskName, long taskExecutionTimeoutMS) {
      return schedule(() -> {
         // A separate pool lets this waiting thread abandon the task.
         Future<T> future = this.timeoutExecutor.submit(task::call);

         try {
            // The timeout counts from submission, so time spent queued on a busy timeout executor
            // counts toward it.
            return future.get(taskExecutionTimeoutMS, TimeUnit.MILLISECONDS);
         } catch (TimeoutException e) {
            String message = "Fail to execute the task : " + taskName + " in " + taskExecutionTimeoutMS + " ms";
            LOGGER.error(message, e);
            // Interrupts the task to free the timeout executor's thread; a task that ignores
            // interrupts keeps running and holds that thread.
            future.cancel(true);
            throw new TimeoutException(message);
         }
      });
   }
}
