/*
 * Queues file-change notifications for one process class and runs them on a fixed thread pool.
 * Callers hand in sets of created, modified and deleted files through the add methods, which keep
 * only the event kinds enabled in eventList. notifyProcessor then submits one ProcessTask per
 * pending file and empties all three sets. Each task builds its own instance of the named IProcess
 * class by reflection and calls fileCreated, fileUpdated or fileDeleted on it. shutdown stops the
 * pool.
 */
package com.sysavio.workflow.webservice.watchfolder;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 *
 * Instantiate a Processor object per IProcess and call notifyProcessor on it
 * whenever there are any detected changes.
 */
public class Processor {
  private static final Logger logger = Logger
         .getLogger(Processor.class);
   
  // change types passed to ProcessTask
  private static final int DELETED = 0;
  private static final int CREATED = 1;
  private static final int MODIFIED = 2;
  /**
   * Pool size used by the two-argument constructor, so tasks run one at a time in submission
   * order.
   */
  private static final int DEFAULT_NUM_THREADS = 1;
  
  /**
   * Used when events is null; tokens are matched exactly, case included, against the three event
   * names below.
   */
  private static final String ALL_EVENTS = "create,update,delete";
  private static final String CREATE_EVENT = "create";
  private static final String UPDATE_EVENT = "update";
  private static final String DELETE_EVENT = "delete"; 

  private String processClassName;
  private int numThreads;
  /**
   * Trimmed event tokens that filter the add methods; for example " create , delete " yields
   * [create, delete], so modified files are dropped.
   */
  private List<String> eventList = new ArrayList<String>();
  private Map<String, String> parameterList = new HashMap<String, String>();
  
  /**
   * Pending files since the last notifyProcessor; as HashSets, a FileInfo equal to one already
   * queued adds no second task.
   */
  Set<FileInfo> createdFiles = new HashSet<FileInfo>();
  Set<FileInfo> deletedFiles = new HashSet<FileInfo>();
  Set<FileInfo> modifiedFiles = new HashSet<FileInfo>();
  
  // fixed pool of numThreads threads running the process tasks
  private ExecutorService execService;
   
  Processor(String processClassName, Map<String, String> parameterList) {
     this(processClassName, DEFAULT_NUM_THREADS, ALL_EVENTS, parameterList);
  }
   
  /**
   * Executors.newFixedThreadPool throws IllegalArgumentException when numThreads is zero or less,
   * and a null processClassName fails at trim.
   */
  Processor(String processClassName, int numThreads, String events,
         Map<String, String> parameterList) {     
     this.processClassName = processClassName.trim();
     this.numThreads = numThreads;
     this.parameterList = parameterList;
     execService = Executors.newFixedThreadPool(numThreads);
     
     if (events == null)
       events = ALL_EVENTS;      
     StringTokenizer st = new StringTokenizer(events, ",");
     
     while (st.hasMoreTokens()) {
        String event = st.nextToken().trim();
        eventList.add(event);
     }   
  }
   
  public int getNumThreads() {
     return numThreads;
  }

  /**
   * Changes only the stored value; the pool keeps the size it was built with.
   */
  public void setNumThreads(int numThreads) {
     this.numThreads = numThreads;
  }
   
  public String getProcessClassName() {
     return processClassName;
  }

  public void setProcessClassName(String processClassName) {
     this.processClassName = processClassName;
  }

  private static class ProcessTask implements Runnable {
      IProcess process;
      FileInfo fileInfo;
      int change;

      /**
       * The process instance is built here, on the thread calling notifyProcessor, not on a pool
       * thread.
       */
      ProcessTask(String processClassName, FileInfo fileInfo, int change,
             Map<String, String> parameterList) throws InstantiationException,
             IllegalAccessException, ClassNotFoundException {
            logger.debug("ProcessTask constructor: "
                  + " processClassName: " + processClassName
                  + " fileInfo's absolutePath: " + fileInfo.getAbsolutePath()
                  + " change: " + change);
            process = createInstance(processClassName, parameterList);
            this.fileInfo = fileInfo;
            this.change = change;
      }
      
      /**
       * Prefers a declared constructor whose single parameter is exactly java.util.Map and passes
       * it parameterList; otherwise falls back to a no-argument constructor. Any failure is logged
       * and null is returned, and then the later call in run throws and is logged there.
       */
      public IProcess createInstance(String processClassName, Map<String, String> parameterList){
		IProcess process = null;
			
		try{
		  Class<?> paramType = Class.forName("java.util.Map");
		  Class<?> myClass = Class.forName(processClassName);
	
		  Constructor<?>[] allConstructors = myClass.getDeclaredConstructors();
		  for(Constructor<?> ctor: allConstructors){
			 Class<?>[] pType = ctor.getParameterTypes();
			 for(int i=0; i<pType.length; i++){
				if(pType[i].equals(paramType) && pType.length ==1){
				    logger.debug("Creating Instance with argument as Map " + processClassName);
					process = (IProcess)ctor.newInstance(parameterList);
					return process;
				}
			 }
		}
	
		  logger.debug("Creating Instance without argument " + processClassName);
		  process = (IProcess) Class.forName(processClassName).newInstance();
		}catch (Throwable t) {
			logger.error("Throwable caught while creating the instance of a process", t);
		}

		return process;
	}

	/**
	 * Each call catches Throwable so a failing process is logged here instead of propagating out
	 * of the pool thread; an unknown change value does nothing.
	 */
	public void run() {
	  switch (change) {
		  case DELETED:
			try {
				process.fileDeleted(fileInfo);
			} catch (Throwable t) {
				logger.error("Throwable caught while calling the process's fileDeleted() method", t);
			}
			break;
		  case CREATED:
		  	try {
				process.fileCreated(fileInfo);
			} catch (Throwable t) {
				logger.error("Throwable caught while calling the process's fileCreated() method", t);
			}
		  	break;
		  case MODIFIED:
			try {
				process.fileUpdated(fileInfo);
			} catch (Throwable t) {
				logger.error("Throwable caught while calling the process's fileModified() method", t);
			}
			break;
		  default:
	  }
	}
  }

  /**
   * Files for an event kind missing from eventList are discarded without logging.
   */
  public void addCreatedFiles(Set<FileInfo> files) {
     if (eventList.contains(CREATE_EVENT))
        createdFiles.addAll(files);
  }

  public void addDeletedFiles(Set<FileInfo> files) {
     if (eventList.contains(DELETE_EVENT))
        deletedFiles.addAll(files);
  }

  public void addModifiedFiles(Set<FileInfo> files) {
     if (eventList.contains(UPDATE_EVENT))
        modifiedFiles.addAll(files);
  }

  private void clearFileLists() {
    deletedFiles.clear();
    createdFiles.clear();
    modifiedFiles.clear();
  }
  
  /**
   * 
   *  This method adds Process Tasks for all fileSets to the Executor Service for execution
   *  After submitting all the tasks, the created, deleted and modified files are cleared.
   *  
   */
  public synchronized void notifyProcessor() {
    // Nothing pending means nothing to log, submit or clear.
    if (createdFiles.isEmpty() && deletedFiles.isEmpty() && modifiedFiles.isEmpty())
       return;
              
    logger.debug("Process: " + this.getProcessClassName() + " Adding " + 
                       (createdFiles.size() + deletedFiles.size() + modifiedFiles.size()) + 
                       " ProcessTask(s) to Executor Service");
    
    // Created, then modified, then deleted tasks are submitted; with one thread they run in that
    // order, with more they may overlap. If execute throws, for example after shutdown, the
    // remaining files of this round are not submitted.
    try{
	    for (FileInfo fileInfo : createdFiles) {
	        execService.execute(new ProcessTask(processClassName, fileInfo, CREATED, parameterList));
	    }
	
	    for (FileInfo fileInfo : modifiedFiles) {
	        execService.execute(new ProcessTask(processClassName, fileInfo, MODIFIED, parameterList));
	    }
	   
	    for (FileInfo fileInfo : deletedFiles) {
	        execService.execute(new ProcessTask(processClassName, fileInfo, DELETED, parameterList));
	    }
    }catch(Exception e){
       logger.error("Exception while submitting process task to executor service", e);
       
    }finally{
       //clear all file lists
       logger.debug("Clearing the file lists for process: " + this.getProcessClassName());
       // Runs even when submission failed, so files not yet submitted are dropped rather than
       // retried on the next call.
       this.clearFileLists();
    }
  }
   
  /**
   * This method forcefully shuts down the Executor Service
   */
  public synchronized void shutdown(){
     logger.info("Shutdown called for Process: " + this.getProcessClassName() + 
                    ". Forcing shutdown on Executor Service.");
     try{
        // Interrupts running tasks and discards queued ones; later notifyProcessor calls fail on
        // execute and only log.
        execService.shutdownNow();
     }catch(Exception e){
        logger.error("Exception while shutting down executor service for process: " + this.getProcessClassName());
        return;
     }
     logger.info("Executor Service shutdown.");	
   }

/**
 * Returns the stored map itself, the same reference passed to every process constructor that takes
 * a Map.
 */
public Map<String, String> getParameterList() {
	return parameterList;
}

public void setParameterList(Map<String, String> parameterList) {
	this.parameterList = parameterList;
}
}
