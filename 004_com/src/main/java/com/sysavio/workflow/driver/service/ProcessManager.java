package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.Datatype;
import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.ResourceGroupAware;
import com.sysavio.workflow.core.TaskVariable;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.DriverException;
import com.sysavio.workflow.driver.DriverRuntimeException;
import com.sysavio.workflow.driver.EngineDriverProperties;
import com.sysavio.workflow.driver.event.WorkflowProcessEvent;
import com.sysavio.workflow.driver.event.WorkflowProcessEventType;
import com.sysavio.workflow.driver.plugin.ICreateDelegate;
import com.sysavio.workflow.util.DatatypeConverter;
import com.sysavio.workflow.util.TypeConversionException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import org.apache.log4j.Logger;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.def.Task;

/**
 * 
 * <p>
 * Default implementation of the {@link IProcessManagerService} interface.
 * </p>
 * <p>
 * The process manager supports the control of workflow processes from a high
 * level. This manager should be invoked by higher level application logic to
 * create, start, pause and resume background processes.
 * </p>
 * <p>
 * See {@link IProcessManagerService} for a complete description of each
 * method.
 * </p>
 */
@SuppressWarnings("unchecked")
public class ProcessManager implements IProcessManagerService
{
  /** Immediate execution pool. */
  private ISchedulerService<CustomToken> scheduler;

  /** Global execution pool. */
  private ISchedulerService<Void> globalScheduler;

  /** Service name. */
  private static final String SERVICE_NAME = "Process Manager";

  /** Logger. */
  private static final Logger logger = Logger.getLogger(ProcessManager.class);

  /**
   * 
   * Constructor...
   * 
   */
  public ProcessManager()
  {
    // initialize global job queue with one thread
    globalScheduler = new Scheduler<Void>("Global Scheduler", 1, 1);

    // initialize immediate job queue with default settings
    scheduler = new Scheduler<CustomToken>("Token Scheduler");
  }

  /**
   * See {@link IProcessManagerService#create(ProcessDefinition, Map)}
   */
  public CustomToken create(ProcessDefinition template, Map<String, Object> parameters)
      throws DriverException
  {
    return create(template, ProcessPriority.NORMAL, parameters);
  }

  /**
   * See {@link IProcessManagerService#create(ProcessDefinition, ProcessPriority, Map)}
   */
  public CustomToken create(ProcessDefinition template,
      ProcessPriority priority,
      Map<String, Object> parameters) throws DriverException
  {
    // Converted values are collected first. A missing required variable or a conversion failure
    // throws before the delegate runs or anything is persisted.
    Map<String, Object> variables = new HashMap<String, Object>();

    // validate process inputs
    DatatypeConverter converter = DatatypeConverter.getInstance();
    for (TaskVariable variable : getStartTaskVariables(template))
    {
      // get data type
      Datatype datatype = variable.getDatatype();

      // check conditional criteria
      String name = variable.getVariableName();
      Object item = parameters.get(name);
      // Null or whitespace-only input counts as absent. For example, "  " throws for a required
      // variable and becomes "" for an optional STRING.
      if (item == null || (item instanceof String && ((String) item).trim().length() == 0))
      {
        // fetch default value if not provided, if still null value will
        // not be stored
        if (variable.isRequired()) { throw new DriverException("Required variable (" + name
            + ") is not defined"); }
        // Types other than STRING, BOOLEAN, INT, FILE and URL get null, so the variable is left
        // out of the context.
        item = getDefaultValue(datatype);
      }

      // add variable to the list, if we actually have a value
      if (item != null)
        try
        {
          variables.put(name, converter.convert(item, datatype));
        }
        catch (TypeConversionException e)
        {
          throw new DriverException("Input value data type mismatch", e);
        }
    }

    // invoke driver start delegate
    ICreateDelegate delegate = (ICreateDelegate) getCallback("driver.create.delegate");
    // The delegate receives the caller's raw parameters, not the converted values.
    delegate.create(template, parameters);

    // create process instance
    WorkflowProcess process = new WorkflowProcess(template, priority);
    // Variables are set before the persistence call so they are stored with the new process.
    for (String name : variables.keySet())
    {
      process.getContextInstance().setVariable(name, variables.get(name));
    }
    ServiceRegistry.getDefault().lookup(IPersistenceService.class).create(process);

    // return root token for convenience
    return process.getRootToken();
  }

  /**
   * See {@link IProcessManagerService#start(CustomToken)}
   */
  public Future<CustomToken> start(final CustomToken token) throws DriverException
  {
    Callable<CustomToken> job = new Callable<CustomToken>()
    {
      public CustomToken call() throws Exception
      {
        try
        {
          // suspend instead of starting if halted
          if (getIsHalted())
          {
            token.suspend();
            return token;
          }

          token.start();
        }
        catch (Throwable t)
        {
          logger.error(token, t);
        }
        return token;
      }
    };

    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#pause(CustomToken)}
   */
  public Future<CustomToken> pause(final CustomToken token)
  {
    Callable<CustomToken> job = new Callable<CustomToken>()
    {
      public CustomToken call() throws Exception
      {
        // Unlike start and resume, a failure here is not caught and surfaces from Future.get as an
        // ExecutionException.
        token.suspend();
        return token;
      }

    };

    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#pause(Collection)}
   */
  public Collection<Future<CustomToken>> pause(Collection<CustomToken> tokens)
  {
    Collection<Future<CustomToken>> futures = new ArrayList<Future<CustomToken>>();
    for (CustomToken token : tokens)
      futures.add(pause(token));
    return futures;
  }

  /**
   * See {@link IProcessManagerService#resume(CustomToken)}
   */
  public Future<CustomToken> resume(final CustomToken token) throws DriverException
  {
    Callable<CustomToken> job = new Callable<CustomToken>()
    {

      public CustomToken call() throws Exception
      {
        // start work
        try
        {
          token.resume();
        }
        catch (Throwable t)
        {
          logger.error(token, t);
        }

        return token;
      }
    };

    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#restart(Serializable)};
   */
  public Future<CustomToken> restart(final Serializable id) throws DriverException
  {
    Callable<CustomToken> job = new Callable<CustomToken>()
    {

      public CustomToken call() throws Exception
      {
        // fetch process
        ServiceRegistry registry = ServiceRegistry.getDefault();
        IPersistenceService service = registry.lookup(IPersistenceService.class);
        // Restart builds a new process from the same template and priority, copying the current
        // start-task variable values. The old process is not touched.
        WorkflowProcess process = (WorkflowProcess) service.get(id);

        // fetch template
        ProcessDefinition template = process.getProcessDefinition();

        // fetch current variables
        Map<String, Object> parameters = new HashMap<String, Object>();
        for (TaskVariable var : getStartTaskVariables(template))
        {
          String name = var.getVariableName();
          Object value = process.getContextInstance().getVariable(name);

          parameters.put(name, value);
        }

        // save
        CustomToken token = create(template, process.getPriority(), parameters);

        // start it up
        start(token);

        return token;
      }
    };

    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#dequeue(CustomToken)}.
   */
  public Future<CustomToken> dequeue(final CustomToken token)
  {
    Callable<CustomToken> job = new Callable<CustomToken>()
    {
      public CustomToken call() throws Exception
      {
        try
        {
          token.dequeue();
        }
        catch (Throwable t)
        {
          logger.error(token, t);
        }
        return token;
      }
    };
    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#cancel(CustomToken)}
   */
  public Future<CustomToken> cancel(final CustomToken token)
  {
    Callable<CustomToken> job = new Callable<CustomToken>()
    {

      public CustomToken call() throws Exception
      {
        token.cancel();
        return token;
      }
    };

    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#cancel(Collection)}.
   */
  public Collection<Future<CustomToken>> cancel(Collection<CustomToken> tokens)
  {
    Collection<Future<CustomToken>> futures = new ArrayList<Future<CustomToken>>();
    for (CustomToken token : tokens)
      futures.add(cancel(token));
    return futures;
  }

  /**
   * See {@link IProcessManagerService#delete(WorkflowProcess)}
   */
  public Future<CustomToken> delete(final WorkflowProcess process) throws DriverException
  {
    // start job
    Callable<CustomToken> job = new Callable<CustomToken>()
    {
      public CustomToken call() throws Exception
      {
        process.delete();

        return process.getRootToken();
      }
    };
    return schedule(job);
  }

  /**
   * See {@link IProcessManagerService#pause()}.
   */
  public Future<Void> pause() throws DriverException
  {
    // create work request
    Callable<Void> request = new Callable<Void>()
    {
      public Void call() throws DriverException
      {
        // The flag is set before the search so that start jobs running afterwards suspend. The
        // future completes once the pause jobs are submitted, not when they finish.
        setIsHalted(true);
        IProcessSearchService service = ServiceRegistry.getDefault().lookup(
            IProcessSearchService.class);
        ProcessStatus[] status = { ProcessStatus.ACTIVE, ProcessStatus.BRANCHED,
            ProcessStatus.QUEUED };
        for (WorkflowProcess process : service.findAllByStatus(status))
        {
          pause(process.getRootToken());
        }
        return null;
      }
    };

    // submit
    return globalScheduler.schedule(request);
  }

  /**
   * See {@link IProcessManagerService#resume()}.
   */
  public Future<Void> resume() throws DriverException
  {
    // create work request
    Callable<Void> request = new Callable<Void>()
    {
      public Void call() throws DriverException
      {
        // clear halted state
        setIsHalted(false);

        // search by highest priority, lowest start time
        ServiceRegistry registry = ServiceRegistry.getDefault();
        IProcessSearchService service = registry.lookup(IProcessSearchService.class);
        List<WorkflowProcess> processes = service.findAllByStatus(ProcessStatus.PAUSED);

        // Ordered by descending ProcessPriority, then ascending start time. For example, equal
        // priorities started at 1000 and 2000 ms resume in that order. This fixes submission order
        // only; resumes run on the token scheduler's threads.
        Collections.sort(processes, new Comparator<WorkflowProcess>()
        {
          public int compare(WorkflowProcess p1, WorkflowProcess p2)
          {
            // sort on priority first
            if (p1.getPriority() == p2.getPriority())
            {
              // Compares explicitly rather than subtracting longs, which keeps the int result free
              // of overflow.
              return (p2.getStart().getTime() > p1.getStart().getTime()) ? -1 : p2.getStart()
                  .getTime() == p1.getStart().getTime() ? 0 : 1;
            }
            // else
            return p2.getPriority().compareTo(p1.getPriority());
          }
        });

        // resume processes
        for (WorkflowProcess process : processes)
        {
          resume(process.getRootToken());
        }
        return null;
      }
    };

    // submit work request
    return globalScheduler.schedule(request);
  }

  /**
   * See {@link IProcessManagerService#setPriority(WorkflowProcess, ProcessPriority)}.
   */
  public void setPriority(WorkflowProcess process, ProcessPriority priority)
  {
    // sync
    process.setPriority(priority);
    // Runs on the caller's thread. One event goes out for the root and one for each active child
    // token, all asynchronous.
    CustomToken rootToken = process.getRootToken();

    // send event
    IMediator mediator = DefaultMediator.getInstance();
    mediator.sendAsync(new WorkflowProcessEvent(this, process, rootToken,
        WorkflowProcessEventType.PRIORITY_CHANGED));

    // pass onto the active child tokens
    for (Object childToken : rootToken.getActiveChildTokens())
    {
      mediator.sendAsync(new WorkflowProcessEvent(this, process, (Token) childToken,
          WorkflowProcessEventType.PRIORITY_CHANGED));
    }
  }

  /**
   * See {@link ServiceLifecycle#start()}.
   */
  public void start()
  {
    logger.info("Starting process manager service...");

    // notify of lifecycle change
    final IMediator mediator = DefaultMediator.getInstance();
    // Recovery and the STARTED event share the one-thread global scheduler, so STARTED fires only
    // after the recovery job returns. Recoveries it hands to the token scheduler may still be
    // running at that point.
    mediator.sendAsync(new ServiceEvent(ProcessManager.this, ServiceEvents.STARTING));

    // start global scheduler
    globalScheduler.start();

    // delegate start on to scheduler
    scheduler.start();

    // schedule recovery
    globalScheduler.schedule(new CrashRecoveryThread());

    // schedule final start event
    globalScheduler.schedule(new Callable<Void>()
    {
      public Void call() throws Exception
      {
        // fire started event
        mediator.sendAsync(new ServiceEvent(ProcessManager.this, ServiceEvents.STARTED));
        logger.info("Process manager service started");
        return null;
      }
    });
  }

  /**
   * See {@link ServiceLifecycle#stop()}.
   */
  public void stop()
  {
    // notify of lifecycle change
    DefaultMediator.getInstance().sendAsync(
        new ServiceEvent(ProcessManager.this, ServiceEvents.STOPPING));

    // delegate stop on to scheduler
    scheduler.stop();

    // stop global scheduler
    globalScheduler.stop();

    // fire stopped event
    DefaultMediator.getInstance().sendAsync(
        new ServiceEvent(ProcessManager.this, ServiceEvents.STOPPED));
  }

  /**
   * See {@link IProcessManagerService#getServiceName()}
   */
  public String getServiceName()
  {
    return SERVICE_NAME;
  }

  /**
   * Submits a job to the token scheduler. The job is executed on a separate
   * thread than the caller.
   * 
   * @param callable job operating on a token
   * @return future, or null if the scheduler rejected the job
   */
  private Future<CustomToken> schedule(Callable<CustomToken> callable)
  {
    // Returns null when the scheduler rejects the job, for example after stop(). The collection
    // variants of pause and cancel can then hold null entries.
    Future<CustomToken> future = null;

    try
    {
      future = scheduler.schedule(callable);
    }
    catch (RejectedExecutionException e)
    {
      logger.warn("Could not add scheduled task to " + scheduler.getServiceName(), e);
    }

    return future;
  }

  private boolean getIsHalted()
  {
    EngineDriverProperties props = EngineDriverProperties.getInstance();
    String value = props.getProperty(EngineDriverProperties.DRIVER_HALTED_PROPERTY);
    // A missing value or anything other than "true" (any case) means not halted.
    return Boolean.parseBoolean(value);
  }

  private void setIsHalted(boolean isHalted)
  {
    EngineDriverProperties props = EngineDriverProperties.getInstance();
    String value = Boolean.toString(isHalted);
    props.setProperty(EngineDriverProperties.DRIVER_HALTED_PROPERTY, value);

    try
    {
      // The flag is persisted so that a halt survives a restart. If saving fails, it is only
      // logged, and the in-memory property keeps the new value.
      props.save();
    }
    catch (Exception e)
    {
      logger.warn("Failed to save the halted state", e);
    }
  }

  /**
   * Utility function to return a default value for most common types.
   * For file, url and strings a blank string is returned.
   * For booleans a false is returned.
   * For ints is 0 is returned.
   * For all other types null is returned.
   * 
   * @param type
   * @return object
   */
  private Object getDefaultValue(Datatype type)
  {
    Object result = null;
    // A null type throws NullPointerException from the switch.
    switch (type)
    {
    case STRING:
      result = "";
      break;
    case BOOLEAN:
      result = Boolean.FALSE;
      break;
    case INT:
      result = 0;
      break;
    case FILE:
      result = "";
      break;
    case URL:
      result = "";
      break;
    default:
      result = null;
      break;
    }
    return result;
  }

  /**
   * Return a list of the templates task variables, or an empty list.
   * 
   * @param def process definition
   * @return
   */
  private List<TaskVariable> getStartTaskVariables(ProcessDefinition def)
  {
    Task t = def.getTaskMgmtDefinition().getStartTask();
    // With no start task there are no variables, so create validates nothing and restart copies
    // nothing.
    if (t == null) return new ArrayList<TaskVariable>();
    return t.getTaskController().getVariableAccesses();
  }

  /**
   * Obtain a service from configuration properties by name.
   * 
   * @param name
   * @return
   */
  private Object getCallback(String name)
  {
    Object callback = null;
    // The class named under the key in this package's "service" bundle is instantiated through its
    // no-arg constructor on every call. A missing key throws MissingResourceException outside the
    // try.
    ResourceBundle bundle = ResourceBundle.getBundle(getClass().getPackage().getName() + '.'
        + "service");
    String value = bundle.getString(name);
    try
    {
      Class<?> cls = getClass().getClassLoader().loadClass(value);
      callback = cls.newInstance();
    }
    catch (Exception e)
    {
      throw new DriverRuntimeException("Failed to load delegate", e);
    }
    return callback;
  }

  /**
   * Scheduler job that executes a recovery process.
   */
  final private class CrashRecoveryThread implements Callable<Void>
  {

    /**
     * See {@link Callable#call()}
     */
    public Void call() throws Exception
    {
      // first pass initializes caches for processes with jobs waiting
      // for tasks to be queued
      IMediator mediator = DefaultMediator.getInstance();
      // Two passes: every QUEUED token's process is cached and announced before any root token is
      // recovered, so recovery finds the cache already filled. A process with several queued
      // tokens is added and announced once per such token.
      Collection<WorkflowProcess> processes = search();
      for (WorkflowProcess process : processes)
      {
        // iterate over each token checking for jobs in wait state
        for (CustomToken token : process.findAllTokens())
        {
          if (token.getStatus() == ProcessStatus.QUEUED)
          {
            // found a token in wait state so initialize process cache entry
            cache(process);

            // send to all subscribers
            mediator.sendAsync(new WorkflowProcessEvent(this, process, token,
                WorkflowProcessEventType.CACHE_INITED));
          }
        }
      }

      // second pass recovers each root token
      for (final WorkflowProcess process : processes)
      {
        // fetch each process root token
        final CustomToken token = (CustomToken) process.getRootToken();

        // create cache entry for branched tokens
        if (token.getStatus() == ProcessStatus.BRANCHED)
        {
          cache(process);
        }

        // send recovery to the underlying node if it is resource aware
        if (ResourceGroupAware.class.isAssignableFrom(token.getCurrentNode().getClass()))
        {
          // Nodes with a resource group are recovered synchronously on the global thread. An
          // exception here ends call() and skips the remaining processes.
          ResourceGroupAware node = (ResourceGroupAware) token.getCurrentNode();
          if (node.getResourceGroupID() != null)
          {
            // recover nodes with a resource group in the current thread
            token.recover();
            continue;
          }

        }

        // process or branched processes
        schedule(new Callable<CustomToken>()
        {
          public CustomToken call()
          {
            try
            {
              // All other roots recover on the token scheduler, where each failure is logged
              // without affecting the others.
              token.recover();
            }
            catch (Throwable t)
            {
              logger.warn(token + ", failed to recover", t);
            }
            return token;
          }
        });
      }

      return null;
    }

    /**
     * Utility method to search for restorable processes.
     * 
     * @return a list of processes
     */
    private Collection<WorkflowProcess> search()
    {
      ServiceRegistry registry = ServiceRegistry.getDefault();
      IProcessSearchService service = registry.lookup(IProcessSearchService.class);
      // Same statuses as pause(), so PAUSED processes are not recovered here.
      ProcessStatus[] status = { ProcessStatus.ACTIVE, ProcessStatus.BRANCHED,
          ProcessStatus.QUEUED };
      return service.findAllByStatus(status);
    }

    /**
     * Utility method to initialize the process cache.
     * 
     * @param process
     */
    private void cache(WorkflowProcess process)
    {
      ServiceRegistry registry = ServiceRegistry.getDefault();
      ICacheService<WorkflowProcess> cache = (ICacheService<WorkflowProcess>) registry
          .lookup("Process Cache");
      cache.add(process.getId(), process);
    }
  }
}
