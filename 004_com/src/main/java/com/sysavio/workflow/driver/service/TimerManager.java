package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.driver.TokenTimer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.jbpm.graph.exe.Token;

/**
 * Timer manager is used to create, cancel and execute process timer jobs.
 * <p>
 * For further detail see {@link ITimerService} and {@link TokenTimer}.
 * </p>
 */
public class TimerManager implements ITimerService
{
  /** Pool scheduler. */
  private ISchedulerService<Void> scheduler;

  /** Futures collection. */
  private Map<Token, Future<Void>> futures;

  /** Service name. */
  private static final String SERVICE_NAME = "Timer Manager";

  /** Logger. */
  private static final Logger logger = Logger.getLogger(TimerManager.class);

  /** Lock. */
  private static final Lock timerlock = new ReentrantLock();

  /**
   * Constructor...
   */
  public TimerManager()
  {
    // One thread, so a long-running timer delays every later one.
    scheduler = new Scheduler<Void>("Timer Pool", 1, 1);
    futures = new HashMap<Token, Future<Void>>();
  }

  /**
   * See {@link ITimerService#addTimer(TokenTimer)}.
   */
  public void addTimer(TokenTimer timer)
  {
    // A past due date gives a negative delay, for example -500 for 500 ms ago, and the timer runs
    // immediately.
    long delay = timer.getTimer().getDueDate().getTime() - System.currentTimeMillis();

    // The lock is static and shared by all instances. It guards the non-thread-safe HashMap.
    timerlock.lock();
    try
    {
      Future<Void> future = scheduler.schedule(timer, delay);
      // A second timer for the same token replaces the entry, and only the latest future is
      // reachable from deleteTimer.
      futures.put(timer.getToken(), future);
    }
    finally
    {
      timerlock.unlock();
    }

    logger.info(timer.getToken() + " added timer, total " + scheduler.count());
  }

  /**
   * See {@link ITimerService#deleteTimer(Token)}.
   */
  public void deleteTimer(Token token)
  {
    timerlock.lock();
    try
    {
      Future<Void> future = futures.get(token);
      if (future != null)
      {
        future.cancel(true);
        futures.remove(token);
        // Purge drops the cancelled job from the queue so that count() reflects live timers.
        scheduler.purge();
      }
    }
    finally
    {
      timerlock.unlock();
    }

    logger.info(token + " deleted timer, total " + scheduler.count());
  }

  /**
   * @see {@link ServiceLifecycle#start()}
   */
  public void start()
  {
    scheduler.start();
  }

  /**
   * @see {@link ServiceLifecycle#stop()}
   */
  public void stop()
  {
    scheduler.stop();
  }

  /**
   * See {@link ITimerService#getServiceName()}
   */
  public String getServiceName()
  {
    return SERVICE_NAME;
  }

}
