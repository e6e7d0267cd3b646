package com.sysavio.workflow.resourcemanager.mgmt.heartbeat;

import com.sysavio.workflow.resourcemanager.entities.Resource;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * This class supports the definition of classes that need to perform
 * the same functionality for all strategies. Specifically this code will match
 * on:
 * 
 * <ul>
 * <li> Ensure that HeartBeats are processed no more than one time.</li>
 * </ul>
 * 
 */

public abstract class AbstractHeartBeatStrategy extends AbstractBaseHeartBeatStrategy {

   /**
    * Both fields are null while stopped. A non-null future is what marks monitoring as running.
    */
   protected ScheduledExecutorService service = null;
   protected ScheduledFuture<?> future = null;
   
   private static final Logger LOGGER = Logger.getLogger(AbstractHeartBeatStrategy.class);
   
   private static final long DEFAULT_FREQUENCY = 60;

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void startHeartBeatMonitor() {

      final Resource resource = getResource();
      String name = getResourceDisplayName();

      // A second start is ignored, so each strategy owns at most one executor and one schedule.
      if (future != null) {
         LOGGER.warn("Attempting to start HeartBeat Monitoring for " + name + 
               " when the heartbeats have already been started, ignoring command.");
         return;
      }

      // A new single-thread executor is created per start. Its thread is named after the resource
      // so it can be spotted in logs.
      service = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
         @Override
         public Thread newThread(Runnable r) {
            Thread t = Executors.defaultThreadFactory().newThread(r);
            t.setName("heartbeat-" + resource.getName());
            return t;
         }
      });

      Runnable command = getHeartBeatCommand();
      Long frequencyValue = resource.getHeartbeatFrequency();
      // A null frequency falls back to 60 seconds.
      long frequency = frequencyValue != null ? frequencyValue: DEFAULT_FREQUENCY;

      LOGGER.debug("Starting Heartbeats for " + name + " with frequency: " + frequency + " seconds.");
      // With an initial delay of 0 the first heartbeat runs at once. With
      // ScheduledExecutorService, an exception thrown from the command suppresses all later runs,
      // so the command must not throw.
      future = service.scheduleAtFixedRate(command, 0, frequency, TimeUnit.SECONDS);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public synchronized void stopHeartBeatMonitor() {

      String name = getResourceDisplayName();

      if (future == null) {
         LOGGER.debug("Attempting to stop HeartBeat Monitoring for " + name + 
               " when the heartbeats are not being sent, ignoring command.");
         return;
      }

      LOGGER.debug("Stopping Heartbeats for " + name);
      // cancel(false) lets a heartbeat that is already running finish, and shutdown then releases
      // the thread.
      boolean result = future.cancel(false);
      // Clearing future is what allows a later start to schedule again.
      future = null;
      service.shutdown();
      service = null;
      
      LOGGER.debug("Status of attempt to stop the HeartBeat Messages for " + name + ": " + result);
   }

   /** 
    * {@inheritDoc}
    */
   @Override
   public synchronized boolean isMonitoringHeartBeats() {
      return future != null;
   }
   
   /**
    * This method will return the name of the Resource which is being monitored.
    * 
    * <ul>
    * <li> The ID of the Resource</li>
    * <li> The Name of the Resource</li>
    * </ul>
    * 
    * @return A {@code String} representing the name of the Resource which is being monitored.
    */
   protected String getResourceDisplayName() {
      
      String display = "Resource[id=" + getResource().getId() + "]: " + getResource().getName();
      return display;
   }
   
   
   /**
    * This command will allow a sub-class to provide the code necessary
    * to execute when the heartbeat needs to execute.
    * 
    * @return a {@link Runnable} that will be called when the HeartBeat needs to occur.
    */
   protected abstract Runnable getHeartBeatCommand();
}
