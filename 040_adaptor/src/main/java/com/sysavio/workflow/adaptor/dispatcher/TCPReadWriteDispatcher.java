package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.adaptor.util.QueueManager;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.TCPMessage;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * The Class TCPReadWriteDispatcher.
 */
public abstract class TCPReadWriteDispatcher extends TCPDispatcher {
	
	/** The Constant LOGGER. */
	private static final Logger	LOGGER	= Logger.getLogger(TCPReadWriteDispatcher.class);
	
	private QueueManager<String> queueMgr;
	
	private Thread readingThread;
	
	private WorkerThread readingWorkerThread;
	
	/**
	 * The Constructor.
	 * 
	 * @param conf
	 *            the conf
	 * @param destination
	 *            the destination
	 */
	public TCPReadWriteDispatcher(IDispatcherConfiguration conf,
			IDestination destination) {
		super(conf, destination);
	}	

	/**
	 * Initializes the internal threads - reading and processing.
	 *
	 * @throws DispatcherException the dispatcher exception
	 */
	@Override
	protected synchronized void initialize() throws DispatcherException {
		super.initialize();
		
		// Threads are created only once. destroy() nulls both fields, so a later initialize(), for
		// example from send(), builds a new queue and new threads.
		if (readingWorkerThread== null && readingThread == null) {
			LOGGER.debug("Initializing the threads ...");
			// A new queue is made on every restart, so lines left in the previous queue are not
			// carried over.
			queueMgr = new QueueManager<String>();
			// The worker starts inside its constructor and reads queueMgr at once, so the queue
			// must be assigned before this call.
			initializeProcessingWorkerThread();
			initializeReadingThread();
		}
	}
	
	/**
	 * Initialize processing worker thread.
	 * 
	 */
	private void initializeProcessingWorkerThread() {
		readingWorkerThread = new WorkerThread(getDeviceIP() + " - Processing Worker Thread");
	}
	
	/**
	 * Initialize the reading thread.
	 * 
	 */
	private void initializeReadingThread() {
		readingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				startReading();
			}
		}, getDeviceIP() + " - Reading Thread");
		
		readingThread.start();
	}
	
	/**
	 * Start reading from the buffered reader of the socket connection.
	 * Reads the incoming messages and pushes them to the queue in read order.
	 * Destroys the dispatcher when the reading ends.
	 */
	private void startReading() {
		try {
			String strReading;
			// readLine returns null at end of stream. That ends the loop, and the finally block
			// destroys the dispatcher.
			while ((strReading = getReader().readLine()) != null) {
				LOGGER.debug("Received message: " + strReading);
				final String finalStringRead = strReading;
				// Each line is pushed from the reading thread itself, so lines reach the queue in
				// read order.
				try {
					queueMgr.push(finalStringRead);
				} catch (Exception ex) {
					LOGGER.warn("could not able to push to the queue", ex);
				}
			} 
		} catch (IOException ioe) {
			LOGGER.error("Shutting down", ioe);
		} finally {
			try {
				// This runs on the reading thread itself, so the interrupt in destroy() targets
				// the current thread. Only the current reading thread may destroy the dispatcher.
				synchronized (this) {
					if (readingThread == Thread.currentThread()) {
						destroy();
					}
				}
			} catch (Exception ex) {
				LOGGER.error("Could not destroy", ex);
			}
		}
	}
	
	/**
	 * Destroy.
	 * 
	 * @throws DispatcherException
	 *             the dispatcher exception
	 */
	@Override
	protected synchronized void destroy() throws DispatcherException {
		LOGGER.info("Destroying all the threads associated");
		try {
			if (readingThread != null) {
				readingThread.interrupt();
			}
		} catch (Exception ex) {
			LOGGER.warn("Interrupting the reading thread failed", ex);
		}
		// Cleared even when the interrupt failed, so the next initialize() can start fresh
		// threads.
		readingThread = null;
		
		try {
			if (readingWorkerThread != null) {
				// The worker is not interrupted here. It keeps popping until the queue is empty
				// and then exits.
				readingWorkerThread.setStop(true);
			}
		} catch (Exception ex) {
			LOGGER.warn("Stopping the worker thread failed", ex);
		}
		// The old worker may still be draining after this field is cleared. A restart creates a
		// second worker on a new queue.
		readingWorkerThread = null;
		
		super.destroy();
		
	}
	
	@Override
	public IMessage send(IMessage msg) throws DispatcherException {
		// Starts the threads lazily before every send, or restarts them after destroy().
		initialize();

		return sendMessage(msg);
	}

	/**
	 * Gets the device ip.
	 *
	 * @return the device ip
	 */
	protected abstract String getDeviceIP();
	
	/**
	 * Send message.
	 *
	 * @param msg the msg
	 * @return the TCP message
	 * @throws DispatcherException the dispatcher exception
	 */
	protected abstract TCPMessage sendMessage(IMessage msg) throws DispatcherException;
	
	/**
	 * Process read message.
	 *
	 * @param message the message
	 * @throws DispatcherException the dispatcher exception
	 */
	protected abstract void processReadMessage(String message) throws DispatcherException;
	
	private class WorkerThread extends Thread {
		private boolean stop = false;
		
		/**
		 * Synchronized so a stop flag set by the destroying thread is seen by the worker loop.
		 */
		protected synchronized boolean isStop() {
			return stop;
		}

		protected synchronized void setStop(boolean stop) {
			this.stop = stop;
		}

		public WorkerThread(String name) {
			super(name);
			start();
		}
	    
		public void run() {
			try {
				while (!isInterrupted()) {
					// once stopped, keep working until the queue is drained
					if (isStop() && queueMgr.size() == 0) {
						break;
					}
					
					popAndProcess();
				}
			} catch (Exception ex) {
				LOGGER.warn("Worker thread name: " + getName() + " got interrupted", ex );	
			}
			
			LOGGER.info("Finished working...");			
		}
		
		private void popAndProcess() {
			// Failures are logged for each message, so one bad line does not end the worker.
			try {
				String readString = queueMgr.pop();
				LOGGER.debug("Processing the popped string: " + readString);
				processReadMessage(readString);
				LOGGER.debug("Done processing...");
			} catch (Exception ex) {
				LOGGER.warn("Could not process the read message", ex);
			}
		}
	}
}
