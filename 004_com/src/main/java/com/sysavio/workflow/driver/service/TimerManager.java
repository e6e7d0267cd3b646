package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.driver.TokenTimer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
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

  /** Futures collection, every timer of a token. */
  private Map<Token, List<Future<Void>>> futures;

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
    futures = new HashMap<Token, List<Future<Void>>>();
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
      // A token can have several timers; deleteTimer cancels all of them.
      List<Future<Void>> tokenFutures = futures.get(timer.getToken());
      if (tokenFutures == null)
      {
        tokenFutures = new ArrayList<Future<Void>>();
        futures.put(timer.getToken(), tokenFutures);
      }
      tokenFutures.add(future);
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
      List<Future<Void>> tokenFutures = futures.remove(token);
      if (tokenFutures != null)
      {
        for (Future<Void> future : tokenFutures)
        {
          future.cancel(true);
        }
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
