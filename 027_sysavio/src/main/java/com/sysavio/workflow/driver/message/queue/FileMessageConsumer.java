/*
 * Moves workflow messages stored one per XML file in a local work folder into the message
 * producer. On start, a scheduler waits for a delay, scans the files already present and then
 * starts the file watcher, which the constructor gave this consumer. handle keeps only files this
 * cluster node owns, parses and validates them, and hands unreadable ones to the rejected-folder
 * writer. It then publishes each message and deletes its file. A publish failure counts what was
 * already deleted and pauses the calling thread for 30 seconds; files not yet published stay for a
 * later pass.
 */
package com.sysavio.workflow.driver.message.queue;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.producer.ComponentType;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.message.producer.MessagePublishException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.springframework.util.Assert;

public class FileMessageConsumer  implements IFileMessageConsumer {

	protected static final Logger LOGGER = Logger.getLogger(FileMessageConsumer.class);

    /**
     * isOwner needs this, and the constructor does not set it, so setClusterService must run
     * before handle.
     */
    private IClusterService clusterService;
    
    private IMessageProducer messageProducer;

	private String dir;
	
	private static final String NAME = "com.sysavio.workflow.LegacyFileMessageConsumer";
	
	protected boolean stopped = false;
	
	protected ISchedulerService<Void> scheduler;
	
	private IFileWatcher fileWatcher;
	
	/**
	 * Delay passed to the scheduler before the first scan and the watcher start.
	 */
	private long serviceStartDelayTime = 1000;
	
	private FileMessageReader messageReader = new FileMessageReader();

	private MessageWriter messageWriter;
	
	public FileMessageConsumer(IMessageProducer messageProduce, String dir, IFileWatcher fileWatcher) {
		this.dir = dir;
		// The work folder is dir plus mq. A failed mkdirs makes Assert.isTrue throw
		// IllegalArgumentException, so the constructor fails.
		File file = new File(getWorkDir());
		if (!file.exists()) {
			boolean flag = new File(getWorkDir()).mkdirs();
			Assert.isTrue(flag, "Failed to create file message queue work folder on:"+getWorkDir());
		}

		setMessageProducer(messageProduce);
		this.scheduler = new Scheduler<Void>("LegacyFileMessageConsumer",1, 1);
		this.fileWatcher = fileWatcher;
		fileWatcher.setFileMessageConsumer(this);
		// The writer gets the base dir, not the mq work folder.
		messageWriter = new MessageWriter(dir);
	}
	
	public void setMessageProducer(IMessageProducer messageProducer) {
		this.messageProducer = messageProducer;
	}

    public void setClusterService(IClusterService clusterService) {
        this.clusterService = clusterService;
    }
	
	public String getWorkDir() {
		return this.dir + File.separator +
				"mq";
	}

	@Override
	public String getServiceName() {
		return NAME;
	}

	@Override
	public void start() {
		LOGGER.debug("Starting File Message Consumer");
		this.stopped = false;
		scheduler.start();
		scheduler.schedule(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				scanExistedFiles();
				fileWatcher.start();
				return null;
			}
        }, serviceStartDelayTime);

	}
	
	private void scanExistedFiles() {
		FileMessageReader reader = new FileMessageReader();
		reader.scan(this);
	}
	

	public void stop() {
		try {
			this.fileWatcher.stop();
			this.scheduler.stop();
		} catch (InterruptedException e) {
		}
        LOGGER.debug("Stopped");

	}
	
	@Override
	public long handle(List<File> files){
		if (files.isEmpty())
			return 0;
		
		// A TreeMap keyed by absolute path makes sendMessages publish in path order, not in the
		// order of the files list.
		Map<String, WorkflowMessage> messages = new TreeMap<String, WorkflowMessage>();
		
		for (File file : files) {
		    if (!isOwner(file.getName())) {
		        //not the cluster owner of this file, so skip it
		        continue;
		    }
			try {
				// readMessage returns null for a file that may still be being written. Such a file
				// is neither published nor rejected and stays for a later pass.
				WorkflowMessage document = this.messageReader.readMessage(file);
				if (document != null) {
				    WorkflowMessageValidator.validate(document);
					messages.put(file.getAbsolutePath(), document);
				}
			} catch (Exception e) {
				//Handle the error file message:
				LOGGER.warn("Invalid format for the message file:"+file.getAbsolutePath()+". Due to "+e.getMessage()+". Reject the message.");
				// A file that fails to parse or validate goes to moveToRejectedFolder and is not
				// added to messages.
				messageWriter.moveToRejectedFolder(file);
			} 
		}
		LOGGER.debug("Number of files to handle " + messages.size());
		long result = 0;
		try {
			result = sendMessages(messages);
		} catch (MessagePublishException e) {
			// Files already published were deleted, so they are counted as handled.
			for (String path : messages.keySet()) {
				// sendMessages deletes each file right after publishing it, so a missing file
				// marks a published message. For example, with 5 messages and a failure on the
				// third, 2 paths are gone and 2 is returned.
				if (!new File(path).exists()) {
					result++;
				}
			}
			// This blocks the thread that called handle for 30 seconds.
			sleepForNextRetry(e);
	    }
		return result;
	}

	private void sleepForNextRetry(MessagePublishException e) {
		LOGGER.error("Fail to connect to RabbitMQ, sleep the Message Consumer for 30 seconds, retry it later", e);
		try {
			Thread.sleep(30000);
		} catch (InterruptedException e1) {
		}
	}
	
	/**
	 * Publishes and then deletes one file at a time, so an exception leaves every later file on
	 * disk. deleteQuietly ignores delete failures.
	 */
	protected long sendMessages(Map<String, WorkflowMessage> documents) throws MessagePublishException { 
		long count = 0;
		for (Map.Entry<String, WorkflowMessage> entry : documents.entrySet()) {
			this.messageProducer.publish(ComponentType.WORKFLOW_FILE_MESSAGE, entry.getValue());
			LOGGER.debug("Remove the message file :" +entry.getKey()+" , it has been commited into RabbitMQ");
			FileUtils.deleteQuietly(new File(entry.getKey()));
			count++;
		}
		return count;
	}

	public void setServiceStartDelayTime(long serviceStartDelayTime) {
		this.serviceStartDelayTime = serviceStartDelayTime;
	}

    @Override
    public boolean isOwner(String fileName) {
        return clusterService.isOwner(fileName);
    }

}
