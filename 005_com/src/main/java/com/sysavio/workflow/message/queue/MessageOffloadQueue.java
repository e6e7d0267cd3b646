/*
 * Holds workflow messages as XML files in a directory and feeds them one at a time, from a
 * background loop, to the removal strategy, which runs each message's command. File names are kept
 * in a concurrent list that is refilled from a sorted directory scan only when it is empty; the
 * insert strategy writes files but never touches the list. The loop, started by start or when the
 * service named Process Manager reports STARTED, removes items only while a creation rate read
 * from a platform MBean is below its maximum. Counters for inserts, the largest scan and summed
 * delay back the monitor methods.
 */
package com.sysavio.workflow.message.queue;

import com.sysavio.workflow.core.event.ColleaguePriority;
import com.sysavio.workflow.core.event.DefaultMediator;
import com.sysavio.workflow.core.event.IColleague;
import com.sysavio.workflow.core.event.IMediator;
import com.sysavio.workflow.core.event.WorkflowEvent;
import com.sysavio.workflow.core.queue.AbstractQueue;
import com.sysavio.workflow.core.queue.QueueException;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.core.queue.monitor.IQueueMonitor;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.core.service.ServiceEvent;
import com.sysavio.workflow.core.service.ServiceEvents;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.MarshalException;
import com.sysavio.workflow.message.util.Unmarshaller;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.management.ManagementFactory;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * A queue that extends AbstractQueue and offloads its workflow messages to
 * disk. Insertion and removal are delegated to the configured strategies.
 *
 * The queue handles error items by moving them to a separate directory
 * for later inspection.
 *
 */
final class MessageOffloadQueue<T> extends AbstractQueue<WorkflowMessage> implements Service, IQueueMonitor, IColleague {

  /**
   * Runs the drain loop submitted in start.
   */
  private ISchedulerService<Void> scheduler;
  private String dir;

  /**
   * Absolute paths of files waiting to be processed, in ascending name order per scan, which is
   * time order given the insert strategy's naming; read by both the drain loop and getSize.
   */
  private ConcurrentLinkedQueue<String> filenames;

  /**
   * Number of insert calls since construction; never lowered, and used as the divisor in
   * getAverageDelay.
   */
  private int total;

  /**
   * Largest number of xml files seen in a single directory scan.
   */
  private int max;

  /**
   * Sum of getDelay over successfully removed items, plus any amount passed to addDelay.
   */
  private long totalDelay;

  private static final String NAME = "com.sysavio.workflow.mq";
  private static final Logger logger = Logger.getLogger(MessageOffloadQueue.class);


  /**
   * Creates a new offload queue bound to the specified directory.
   */
  public MessageOffloadQueue(String dir) {
    this.dir = dir;

    // mkdir creates only the last path level and its result is ignored. The rejected directory is
    // created in remove, when a failed file is moved there.
    new File(getQueueDir()).mkdir();

    this.filenames = new ConcurrentLinkedQueue<String>();
    this.scheduler = (ISchedulerService) new Scheduler("mq", 1, 1);
  }

  /**
   * Files live in an mq subdirectory of the configured directory; with a null dir, String.valueOf
   * makes the path begin with the text null.
   */
  String getQueueDir() {
    return new StringBuilder(String.valueOf(this.dir))
        .append(File.separator)
        .append("mq")
        .toString();
  }

  String getRejectedMessageDir() {
    return new StringBuilder(String.valueOf(this.dir))
        .append(File.separator)
        .append("rejected")
        .toString();
  }

  public void flush() {
    throw new UnsupportedOperationException();
  }

  public long getAverageDelay() {
    // Guards against dividing by zero before any insert. Example: totalDelay 3000 and total 4 give
    // 750.
    if (total > 0) {
      return totalDelay / total;
    }
    return 0;
  }

  public int getMaxSize() {
    return max;
  }

  /**
   * Counts listed names, not files on disk, so files inserted since the last scan are not
   * included.
   */
  public int getSize() {
    return filenames.size();
  }

  public int getTotal() {
    return total;
  }

  @Override
  protected Collection<QueueItem<WorkflowMessage>> getItems() {
    throw new UnsupportedOperationException("Cannot get all queue items");
  }

  @Override
  public void insert(QueueItem<WorkflowMessage> item) {
    // The superclass hands storage to the insert strategy; total rises only if that returns
    // without throwing.
    super.insert(item);

    total++;
  }

  /**
   * Removes the first item in the queue.
   *
   * @return the removed item, or null if its removal failed
   * @throws QueueException if the queue is empty
   */
  public QueueItem<WorkflowMessage> remove() {
    logger.debug("Removing...");
    // Checks the name list only, so files written since the last scan do not count here.
    if (this.filenames.isEmpty()) {
      throw new QueueException("Queue is empty");
    }


    QueueItem<WorkflowMessage> item = null;


    // Taken from the list head before the strategy runs; RemovalStrategy reads the same head
    // through getFirst, so both refer to one file.
    File file = new File(this.filenames.peek());
    try {
      // On failure the file is moved into the rejected directory for later inspection and item
      // stays null.
      item = removalstrategy.remove();
    } catch (Exception e) {
      logger.error("Failed to remove item", e);

      new File(this.getRejectedMessageDir()).mkdirs();
      file.renameTo(
          new File(
              new StringBuilder(this.getRejectedMessageDir())
                  .append(File.separator)
                  .append(file.getName())
                  .toString()));
    } finally {
      // Only successful removals add to the delay sum.
      if (item != null) {
        this.totalDelay += item.getDelay();
      }

      // remove the filename after updating the delay

      this.filenames.remove();

      // Deleting the file is what keeps it out of a later scan; if delete fails it may be read
      // again, as the warning says. When the file was moved to rejected, the old path no longer
      // exists and delete returns false.
      if (!file.delete()) {
        logger.warn(
            new StringBuilder("Failed to delete file: ")
                .append(file)
                .append(", file may possibly be processed again.").toString());
      }
    }

    // Null means the command failed and the file was rejected; the exception is logged, not passed
    // on.
    return item;
  }

  public String getServiceName() {
    return NAME;
  }

  public void start() {
    logger.debug("Starting");

    IMediator mediator = DefaultMediator.getInstance();
    // Listeners get STARTING before the loop is scheduled and STARTED right after scheduling, not
    // after the first message.
    mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));

    scheduler.start();
    scheduler.schedule(
        new Callable<Void>() {

          @Override
          public Void call() throws Exception {
            // Each pass handles at most one file; the loop has no exit of its own.
            while (true) {
              double rate = getCurrentRate();
              double threshold = getMaxRate();

              // Throttle: a message is processed only while the current rate is below the maximum.
              // If the MBean cannot be read, rate 0 against Double.MAX_VALUE lets processing run.
              if (rate < threshold) {
                logger.debug(
                    new StringBuilder("Average rate ")
                        .append(rate)
                        .toString());

                // Refill only when empty, so a scan never adds names that are still listed.
                if (filenames.isEmpty()) {
                  fillQueue();
                }

                if (!filenames.isEmpty()) {
                  remove();
                }
              } else {
                // Over the rate limit: wait one second before checking again.
                Thread.sleep(1 * 1000);
              }

              // Nothing left after this pass, so an empty directory is polled about once a second.
              if (filenames.isEmpty()) {
                Thread.sleep(1 * 1000);
                logger.debug("Woke up");
              }
            }
          }
        });

    mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
  }

  public void stop() {
    // Pending names are dropped while their files stay on disk, so the next scan after a restart
    // lists them again.
    this.filenames.clear();
    this.scheduler.stop();

    logger.debug("Stopped");
  }

  @Override
  public String getColleagueName() {
    return NAME;
  }

  @Override
  public ColleaguePriority getColleaguePriority() {
    return ColleaguePriority.LOW;
  }

  @Override
  public void receive(WorkflowEvent event) {
    if (event instanceof ServiceEvent) {
      ServiceEvent se = (ServiceEvent) event;
      String servicename = se.getService().getServiceName();
      // Only STARTED from the service named Process Manager starts the queue; every other event is
      // ignored.
      if ("Process Manager".equals(servicename) && se.getEvent() == ServiceEvents.STARTED) {
        start();
      }
    }
  }

  /**
   * Lets code in the package add to the delay sum that getAverageDelay divides.
   */
  void addDelay(long delay) {
    this.totalDelay += delay;
  }

  /**
   * Parses the head file without removing its name; returns null when the list is empty.
   */
  QueueItem<WorkflowMessage> getFirst() {
    String name = this.filenames.peek();

    if (name == null) {
      return null;
    }

    return this.getQueueItem(name);
  }

  /**
   * Gets the CreateRate attribute of the process monitor MBean.
   *
   * @return the current creation rate, or 0 if the rate could not be obtained
   */
  private double getCurrentRate() {
    // Defaults to 0 when the attribute cannot be read, which the drain loop treats as below any
    // threshold.
    double rate = 0.0d;
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName("com.sysavio.watchpoint:type=ProcessMonitor");
      rate = (Double) server.getAttribute(name, "CreateRate");
    } catch (Exception e) {
      // ignore
    }
    return rate;
  }

  /**
   * Gets the MaxCreateRate attribute of the process monitor MBean.
   *
   * @return the maximum creation rate, or Double.MAX_VALUE if the rate could not be obtained
   */
  private double getMaxRate() {
    double rate = Double.MAX_VALUE;
    try {
      MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      ObjectName name = new ObjectName("com.sysavio.watchpoint:type=ProcessMonitor");
      rate = (Double) server.getAttribute(name, "MaxCreateRate");
    } catch (Exception e) {
      // ignore
    }
    return rate;
  }

  /**
   * Reads a queue item from the specified file.
   *
   * @return the newly created item
   */
  private QueueItem<WorkflowMessage> getQueueItem(String name) {
    File file = new File(name);

    QueueItem<WorkflowMessage> item = null;
    try {
      Document document =
          DocumentBuilderFactory
              .newInstance()
              .newDocumentBuilder()
              .newDocument();

      TransformerFactory
          .newInstance()
          .newTransformer()
          .transform(new StreamSource(file), new DOMResult(document));

      WorkflowMessage message = Unmarshaller.unmarshal(document);

      item = new QueueItem<WorkflowMessage>(message);

      // The enter time comes from the millisecond prefix before the first hyphen; a prefix that
      // does not parse as a long falls to the NumberFormatException branch, which uses the current
      // time.
      int index = file.getName().indexOf("-");
      String prefix = file.getName().substring(0, index);

      item.setEnter(new Date(Long.parseLong(prefix)));

    } catch (ParserConfigurationException e) {
      // No available DOM builder is treated as a fatal Error rather than a queue failure.
      throw new Error("Something is terribly broken", e);
    } catch (MarshalException e) {
      throw new QueueException("Failed to parse message", e);
    } catch (TransformerException e) {
      throw new QueueException("Failed to parse message", e);
    } catch (NumberFormatException e) {
      item.setEnter(new Date());
    }
    return item;
  }

  /**
   * Fills the queue with the names of the files in the queue directory
   */
  private void fillQueue() {

    File directory = new File(this.getQueueDir());
    File[] files = directory.listFiles(new FilenameFilter() {
      public boolean accept(File f, String name) {
        // Matches names ending in xml, without requiring the dot before it.
        return name.endsWith("xml");
      }
    });

    if (files == null || files.length == 0) {
      return;
    }

    // TreeSet sorts the absolute paths, so the file with the oldest time prefix is handled first.
    Collection<String> names = new TreeSet<String>();
    for (int i = 0; i < files.length; i++) {
      names.add(files[i].getAbsolutePath());
    }

    this.filenames.addAll(names);

    // max tracks files found in one scan, not the list length over time.
    int size = files.length;
    if (size > max) {
      max = size;
    }

    logger.debug(new StringBuilder("Number of files ").append(size).toString());
  }
}
