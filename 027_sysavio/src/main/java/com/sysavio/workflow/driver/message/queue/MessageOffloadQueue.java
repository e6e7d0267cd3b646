package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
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
import com.sysavio.workflow.core.service.ServiceRegistry;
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
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Implementation of an IQueue to perform filesystem based queuing of messages.
 * <p>
 * The MessageOffloadQueue will, depending of if an event is received from the process manager, start removing messages based on the algorithm
 * currently configured.  The messages selected will generate a subclass of WorkflowMessage which will then be used by the process manager.
 * The messages to be ultimately removed from the queue live in a spool directory on the filessytem.
 * </p>
 * 
 *
 * @param <T>
 *            Payload class
 */
final class MessageOffloadQueue<T> extends AbstractQueue<WorkflowMessage> implements Service, IQueueMonitor, IColleague {

    /**
     * Instance of logger for this class
     */
    private static final Logger LOGGER         = Logger.getLogger(MessageOffloadQueue.class);

    /**
     * Cluster service
     */
    private IClusterService     clusterService;

    /**
     * Counts matching service STARTED events seen by receive(); the drain loop is started when
     * transition() reaches TWO.
     */
    private enum State {
        ZERO, ONE, TWO
    }

    /**
     * One builder per thread, because getDOM can run on any caller's thread. A missing parser
     * configuration fails with an Error that carries no cause.
     */
    private static final ThreadLocal<DocumentBuilder> BUILDER     = new ThreadLocal<DocumentBuilder>() {
                                                                      @Override
                                                                      protected DocumentBuilder initialValue() {
                                                                          try {
                                                                              return DocumentBuilderFactory.newInstance().newDocumentBuilder();
                                                                          } catch (ParserConfigurationException e) {
                                                                              throw new Error();
                                                                          }
                                                                      }

                                                                  };

    /**
     * newTransformer() with no stylesheet gives an identity transform. getDOM uses it to copy a
     * file's XML into a DOM.
     */
    private static final ThreadLocal<Transformer>     TRANSFORMER = new ThreadLocal<Transformer>() {
                                                                      @Override
                                                                      protected Transformer initialValue() {
                                                                          try {
                                                                              TransformerFactory factory = TransformerFactory.newInstance();
                                                                              // Block external DTDs and stylesheets when reading queued files
                                                                              try {
                                                                                  // An empty string allows no protocol for external
                                                                                  // access. Implementations that reject these
                                                                                  // attributes throw IllegalArgumentException, and
                                                                                  // then the transformer is built without the
                                                                                  // restriction.
                                                                                  factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
                                                                                  factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
                                                                              } catch (IllegalArgumentException e) {
                                                                                  // not supported by this implementation
                                                                              }
                                                                              return factory.newTransformer();
                                                                          } catch (TransformerException e) {
                                                                              throw new Error();
                                                                          }
                                                                      }
                                                                  };

    /**
     * Queue directory
     */
    private String                    dir;

    /**
     * Service name
     */
    private static final String       NAME        = "com.sysavio.workflow.mq";

    /**
     * Scheduler that drains the queue
     */
    private ISchedulerService<Void>   scheduler;

    /**
     * List of files in the queue directory
     */
    private ConcurrentLinkedQueue<String>     filenames;

    /**
     * Total number of messages inserted into this queue
     */
    private int                       total;

    /**
     * Total delay for all items
     */
    private long                      totalDelay;

    /**
     * Max size
     */
    private int                       max;

    /**
     * Reset to ZERO by stop(), so two more matching STARTED events are needed before the next
     * start().
     */
    private State                         state;

    /**
     * Constructor taking the location to create the queue
     * 
     * @param dir
     *            Queue directory
     */
    public MessageOffloadQueue(String dir) {
        this.dir = dir;

        // Create queue directory
        new File(getQueueDir()).mkdir();
        new File(getRejectedMessageDir()).mkdir();

        // Holds absolute paths of owned, parseable files from the last scan. The drain thread
        // removes from its head.
        filenames = new ConcurrentLinkedQueue<String>();

        scheduler = new Scheduler("mq", 1, 1);
        state = State.ZERO;
    }

    String getQueueDir() {
        return dir + File.separator + "mq";
    }

    String getRejectedMessageDir() {
        return dir + File.separator + "rejected";
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long getAverageDelay() {
        // Integer division over the insert count in total. For example, totalDelay 2500 and total
        // 2 give 1250. With no inserts this returns 0 rather than dividing by zero.
        if (total > 0) {
            return totalDelay / total;
        }
        else {
            return 0L;
        }
    }

    @Override
    public int getMaxSize() {
        return max;
    }

    @Override
    public int getSize() {
        // Counts only names picked up by the last scan, not every file still in the directory.
        return filenames.size();
    }

    @Override
    public int getTotal() {
        return total;
    }

    @Override
    protected Collection<QueueItem<WorkflowMessage>> getItems() {
        throw new UnsupportedOperationException("Cannot get all queue items");
    }

    @Override
    public void insert(QueueItem<WorkflowMessage> item) {
        super.insert(item);
        total += 1;
    }

    /**
     * Takes the head file. If the strategy throws anything, the file is renamed into the rejected
     * directory and null is returned. In every case the name is dropped and the file deleted, so
     * it is not taken from the list again.
     */
    @Override
    public QueueItem<WorkflowMessage> remove() {
        LOGGER.debug("Removing...");

        if (filenames.isEmpty()) {
            throw new QueueException("Queue is empty");
        }

        QueueItem<WorkflowMessage> item = null;
        File file = new File(filenames.peek());

        try {
            item = removalstrategy.remove();
        }
        catch (Throwable e) {
            LOGGER.error("Failed to remove item", e);
            new File(getRejectedMessageDir()).mkdirs();
            file.renameTo(new File(getRejectedMessageDir(), file.getName()));
        }
        finally {
            if (item != null) {
                totalDelay += item.getDelay();
            }

            filenames.remove();
            if (!file.delete()) {
                LOGGER.warn("Failed to delete " + file + ", file may possibly be processed again.");
            }
        }

        return item;
    }

    @Override
    public String getServiceName() {
        return NAME;
    }

    @Override
    public void start() {
        LOGGER.debug("Starting");

        IMediator mediator = DefaultMediator.getInstance();

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTING));

        scheduler.start();
        // The task never returns normally. It ends only when an exception escapes it, for example
        // an interrupt while sleeping.
        scheduler.schedule(new Callable<Void> () {
            @Override
            public Void call() throws Exception {
                while (true) {
                    // If the MBean cannot be read, rate is 0 and threshold is Double.MAX_VALUE, so
                    // messages drain without throttling.
                    double rate = getCurrentRate();
                    double threshold = getMaxRate();
                    
                    // If you're under the rate, remove a message from the cache
                    if (rate < threshold) {
                        LOGGER.debug("Average rate " + rate);

                        // The directory is rescanned only after the current batch is used up.
                        if (filenames.isEmpty()) {
                            fillQueue();
                        }

                        if (!filenames.isEmpty()) {
                            remove();
                        }
                    }
                    // If you're above the rate, then wait for the average to change
                    else {
                        Thread.sleep(1000);
                    }

                    // An empty queue sleeps here as well. When it is also over the rate, one pass
                    // waits about two seconds.
                    if (filenames.isEmpty()) {
                        Thread.sleep(1000);
                        LOGGER.debug("Woke up");
                    }
                }
            }
        });

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STARTED));
    }

    @Override
    public void stop() {
        IMediator mediator = DefaultMediator.getInstance();
        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPING));

        // Only the in-memory names are dropped. The files stay on disk and are picked up by the
        // next scan after a restart.
        filenames.clear();
        scheduler.stop();

        LOGGER.debug("Stopped");

        state = State.ZERO;

        mediator.sendAsync(new ServiceEvent(this, ServiceEvents.STOPPED));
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

            // Because of the &&, transition() runs only for a STARTED event from one of these two
            // services. The second such event calls start(). Any later one before stop() also
            // yields TWO and calls start() again.
            if (("Process Manager".equals(servicename) || "Template Loader Service".equals(servicename)) && (se.getEvent() == ServiceEvents.STARTED) && (transition() == State.TWO)) {
                start();
            }
        }

    }

    /**
     * Increment the state
     * 
     * @return new state
     */
    private State transition() {
        // ZERO moves to ONE; ONE and TWO both move to TWO, so the state stays at TWO.
        state = (state == State.ZERO) ? State.ONE : State.TWO;

        return state;
    }

    /**
     * Add a delay
     * 
     * @param delay
     */
    void addDelay(long delay) {
        totalDelay += delay;
    }

    /**
     * Get the first queue item but don't remove it
     * 
     * @return first queue item
     */
    QueueItem<WorkflowMessage> getFirst() {
        // Parses the head file on every call without removing it. Returns null when the list is
        // empty.
        String name = filenames.peek();
        if (name == null) {
            return null;
        }

        return getQueueItem(name);
    }

    /**
     * Get the current create rate
     * 
     * @return current average
     */
    private double getCurrentRate() {

        double rate = 0.0d;

        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Any failure, such as a missing bean, a missing attribute or a non-Double value,
            // leaves the default of 0.
            ObjectName name = new ObjectName("com.sysavio.watchpoint:type=ProcessMonitor,name=Cumulative");
            rate = (Double) server.getAttribute(name, "CreateRate");
        }
        catch (Exception e) {
        }

        return rate;
    }

    /**
     * Get the maximum create rate
     * 
     * @return max rate
     */
    private double getMaxRate() {

        // The default of Double.MAX_VALUE means no limit when the maximum cannot be read.
        double rate = Double.MAX_VALUE;

        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName("com.sysavio.watchpoint:type=ProcessMonitor,name=Cumulative");
            rate = (Double) server.getAttribute(name, "MaxCreateRate");
        }
        catch (Exception e) {
        }

        return rate;
    }

    /**
     * Build the queue item for a file
     * 
     * @param name
     *            filename
     */
    private QueueItem<WorkflowMessage> getQueueItem(String name) {
        File file = new File(name);
        QueueItem<WorkflowMessage> item = null;

        // Unmarshall the xml to a WorkflowMessage instance
        try {
            // The file is parsed again here, after isValidDOM already parsed it during the scan.
            Document document = getDOM(file);
            WorkflowMessage message = Unmarshaller.unmarshal(document);
            item = new QueueItem<WorkflowMessage>(message);

            // Set enter based on filename
            int index = file.getName().indexOf("-");
            // Enter time is the numeric prefix before the first "-", read as epoch milliseconds:
            // "12345-a.xml" gives new Date(12345). A name without "-" makes substring throw
            // StringIndexOutOfBoundsException, which is not caught here.
            String prefix = file.getName().substring(0, index);
            item.setEnter(new Date(Long.parseLong(prefix)));

        }
        catch (ParserConfigurationException e) {
            throw new Error("Something is terribly broken", e);
        }
        catch (MarshalException e) {
            throw new QueueException("Failed to parse message", e);
        }
        catch (TransformerException e) {
            throw new QueueException("Failed to parse message", e);
        }
        catch (NumberFormatException e) {
            // item was assigned before the prefix was parsed, so a non-numeric prefix only falls
            // back to the current time.
            item.setEnter(new Date());
        }

        return item;
    }

    /**
     * Scan the directory for files and add them to the filename list
     */
    private void fillQueue() {

        // List the files in the directory and sort
        File directory = new File(getQueueDir());
        // Matches any name ending in "xml", with or without a dot before it.
        File[] files = directory.listFiles(new FilenameFilter() {
            public boolean accept(File f, String name) {
                return name.endsWith("xml");
            }
        });

        // listFiles returns null when the directory is missing or cannot be read.
        if ((files == null) || (files.length == 0)) {
            return;
        }

        // A TreeSet sorts paths as strings and drops duplicates. Equal-length numeric prefixes
        // come out oldest first, but "99-a.xml" sorts after "100-b.xml".
        Collection<String> names = new TreeSet<String>();

        // Any invalid files will be moved to the rejected directory
        for (int i=0; i < files.length; i++) {
            File file = files[i];
            // A file that fails to parse gets one more try after a second before it is moved to
            // rejected. An interrupt shortens the wait and stays set, so the drain task ends.
            if (!isValidDOM(file)) {
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                }
                if (!isValidDOM(file)) {
                    file.renameTo(new File(getRejectedMessageDir(), file.getName()));
                    continue;
                }
            }
            
            // Only add to the queue if we're the owner of the message
            if (getClusterService().isOwner(files[i].getName())) {
                // Files owned by another node are left on disk untouched.
                names.add(files[i].getAbsolutePath());
            }
        }
        
        filenames.addAll(names);

        // Set max queue size if filenames has grown
        int size = files.length;
        // Max tracks every xml file listed, including rejected and unowned ones, not just the
        // names added.
        if (size > max) {
            max = size;
        }

        LOGGER.debug("Number of files " + size);
    }

    /**
     * Check whether this file can be parsed
     * 
     * @param file
     * @return true if the file parses
     */
    private boolean isValidDOM(File file) {
        try {
            getDOM(file);
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Get the DOM for this file
     * 
     * @param file
     * @return DOM for the file
     */
    private Document getDOM(File file) throws TransformerException, ParserConfigurationException {

        // Each call builds a fresh document, so DOMs from separate files never share nodes.
        Document document = getDocumentBuilder().newDocument();

        getTransformer().transform(new StreamSource(file), new DOMResult(document));

        return document;
    }

    /**
     * Document builder
     * 
     * @return document builder
     */
    private DocumentBuilder getDocumentBuilder() {
        // Reset so settings from a previous use on this thread do not carry over.
        DocumentBuilder builder = BUILDER.get();
        builder.reset();
        return builder;
    }

    /**
     * Transformer
     * 
     * @return def transformer
     */
    private Transformer getTransformer() {
        Transformer transformer = TRANSFORMER.get();
        transformer.reset();
        return transformer;
    }

    /**
     * Get cluster service.
     *
     * @return cluster service
     */
    private IClusterService getClusterService() {
        // Looked up lazily and cached once a non-null service is returned.
        if (clusterService == null) {
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);
        }

        return clusterService;
    }

}
