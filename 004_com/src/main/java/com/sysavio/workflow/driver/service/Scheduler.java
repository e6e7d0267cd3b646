package com.sysavio.workflow.driver.service;

import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A job scheduler that executes background jobs on a named thread pool.
 */
public class Scheduler<T> implements ISchedulerService<T>
{
  private int size;
  private int max;
  private String name;
  private ScheduledThreadPoolExecutor executor;

  /**
   * Constructor...
   * 
   * @param name
   */
  public Scheduler(String name)
  {
    this.name = name;

    // load properties
    ResourceBundle resource = ResourceBundle.getBundle(getClass().getPackage().getName() + '.'
        + "scheduler");
    // A missing key or a non-numeric value fails construction.
    size = Integer.parseInt(resource.getString("scheduler.pool.size"));
    max = Integer.parseInt(resource.getString("scheduler.pool.max"));

    // configure on the fly
    executor = new ScheduledThreadPoolExecutor(size);
    // ScheduledThreadPoolExecutor keeps a fixed pool of core size with an unbounded queue, so max
    // does not add threads. A size of 1 runs jobs strictly one at a time.
    executor.setMaximumPoolSize(max);
    executor.setThreadFactory(new NamedThreadFactory());
  }

  /**
   * Constructor...
   *
   * @param name
   * @param size
   * @param max
   */
  @SuppressWarnings({ "nls", "hiding" })
  public Scheduler(String name, int size, int max)
  {
    this.name = name;
    this.size = size;
    this.max = max;

    // configure on the fly
    executor = new ScheduledThreadPoolExecutor(this.size);
    executor.setMaximumPoolSize(this.max);
    executor.setThreadFactory(new NamedThreadFactory());
  }

  /**
   * See {@link ISchedulerService#schedule(Runnable, long, long)}
   */
  public Future schedule(Runnable runnable, long initialDelay, long period)
  {
    return executor.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
  }

  /**
   * See {@link ISchedulerService#schedule(Callable, long)}
   */
  public Future<T> schedule(Callable<T> callable, long delay)
  {
    // Delay is in milliseconds. Zero or negative runs as soon as a thread is free, and equal
    // delays run in submission order.
    return executor.schedule(callable, delay, TimeUnit.MILLISECONDS);
  }

  /**
   * See {@link ISchedulerService#schedule(Callable)}
   */
  public Future<T> schedule(Callable<T> callable)
  {
    return schedule(callable, 0);
  }

  /**
   * See {@link ISchedulerService#count()}
   */
  public int count()
  {
    // Counts queued jobs only, not running ones. Cancelled jobs stay counted until purge.
    return executor.getQueue().size();
  }

  /**
   * See {@link ISchedulerService#purge()}
   */
  public void purge()
  {
    executor.purge();
  }

  /**
   * See {@link ISchedulerService#start()}
   */
  public void start()
  {
    executor.prestartCoreThread();
  }

  /**
   * See {@link ISchedulerService#stop()}
   */
  public void stop()
  {
    // Queued jobs are dropped and running ones interrupted. The executor cannot be restarted, and
    // later submissions throw RejectedExecutionException.
    executor.shutdownNow();
  }

  /**
   * See {@link ISchedulerService#getServiceName()}
   */
  public String getServiceName()
  {
    return name;
  }

  private class NamedThreadFactory implements ThreadFactory
  {
    final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
    final AtomicInteger threadNumber = new AtomicInteger(1);

    public Thread newThread(Runnable r)
    {
      Thread t = defaultFactory.newThread(r);
      // Gives names such as "Timer Pool-1", numbered per scheduler instance.
      t.setName(name + '-' + threadNumber.getAndIncrement());
      return t;
    }
  }
}
