package com.sysavio.workflow.log;

import com.sysavio.workflow.log.hibernate.ProcessLogHDAO;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.jbpm.logging.log.ProcessLog;

/**
 * Extension of {@link Callable} to write a list of {@link ProcessLog}
 * (s) to the database.
 */
public class LogSyncCallable implements Callable<Long> {
  /**
   * The Hibernate SessionFactory.
   */
  private SessionFactory factory;

  /**
   * The list of ProcessLog.
   */
  private List<ProcessLog> logs;

  /**
   * The thread number.
   */
  private int threadNum;

  /**
   * The Logger.
   */
  private final static Logger LOGGER = Logger.getLogger(LogSyncCallable.class);

  /**
   * Constructs the LogSyncCallable with the SessionFactory and the List of
   * ProcessLog to insert into the database.
   * 
   * @param factory
   *          the SessionFactory instance
   * @param logs
   *          the List of ProcessLog to insert
   * @param threadNum
   *          the thread number
   */
  public LogSyncCallable(SessionFactory factory, List<ProcessLog> logs, int threadNum) {
    // Only logs is checked; the factory is used unchecked in write.
    if (logs == null) {
      throw new IllegalArgumentException();
    }
    this.factory = factory;
    this.logs = logs;
    this.threadNum = threadNum;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Long call() throws Exception {

    Long t = System.currentTimeMillis();

    // Ids are cleared before writing, so the logs' incoming ids are not kept.
    setIdsToZero();
    write();

    // Integer division truncates: 1999 ms logs as 1s, and anything under a second as 0s.
    Long delta = (System.currentTimeMillis() - t) / 1000;
    LOGGER.debug("Elapsed time " + delta + "s");
    // Returns the thread number, not a count or time, so the caller can tell which task finished.
    return Long.valueOf(threadNum);
  }

  /**
   * Reset the ids of all logs to zero before writing.
   */
  private void setIdsToZero() {
    for (ProcessLog log : logs) {
      setId(log, 0L);
    }
  }

  /**
   * Helper method to set the id of a ProcessLog using reflection.
   * 
   * @param processLog
   *          the ProcessLog for which the id should be set
   * @param value
   *          the value to set
   */
  private void setId(ProcessLog processLog, Long value) {
    try {
      // Failures are ignored and the id stays as it was.
      final Field field = ProcessLog.class.getDeclaredField("id");
      field.setAccessible(true);
      field.set(processLog, value);
    } catch (Throwable e) {
    }
  }

  /**
   * Write the ProcessLogs to the database.
   * 
   * @throws Exception
   *           if the ProcessLog cannot be written
   */
  private void write() throws Exception {
    try {
      ProcessLogHDAO dao = new ProcessLogHDAO(factory.openSession());
      dao.create(logs);
    } catch (Throwable e) {
      // Any failure, Errors included, reaches the caller as a RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
