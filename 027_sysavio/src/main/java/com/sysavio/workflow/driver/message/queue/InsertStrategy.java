/*
 * Queue insert strategy that stores each WorkflowMessage as its own marshalled XML file in the
 * queue's folder. Each file is named by a millisecond timestamp and a random UUID. Any failure
 * while marshalling or saving is rethrown as a QueueException naming the message UID.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.core.queue.AbstractQueue;
import com.sysavio.workflow.core.queue.IQueueInsertStrategy;
import com.sysavio.workflow.core.queue.QueueException;
import com.sysavio.workflow.core.queue.QueueItem;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.util.Marshaller;
import com.sysavio.workflow.message.util.XMLDocumentUtility;

import java.io.File;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

final class InsertStrategy<T> implements IQueueInsertStrategy<WorkflowMessage> {
	private MessageOffloadQueue<WorkflowMessage> queue;
	private String dir;
	private static final Logger LOGGER = Logger
			.getLogger(InsertStrategy.class);

	public InsertStrategy(MessageOffloadQueue<WorkflowMessage> queue) {
		this.queue = queue;
		// The folder is read once here, so every insert writes to the folder the queue had at
		// construction.
		this.dir = this.queue
				.getQueueDir();
	}

	@Override
	public AbstractQueue<WorkflowMessage> getQueue() {
		return this.queue;
	}

	@Override
	public void insert(QueueItem<WorkflowMessage> item) {
		WorkflowMessage message = item.getItem();
		try {
			// The UUID keeps names unique within one millisecond. The timestamp prefix makes names
			// sort by write time as long as timestamps have the same number of digits.
			String filename = dir + File.separator + System.currentTimeMillis()
					+ "-" + UUID.randomUUID() + ".xml";

			Document document = Marshaller.newMarshaller().marshal(message);
			LOGGER.debug("Writing message [" + message.getMessageUID() + "] to "
					+ filename);
			// The file is written straight under its final .xml name.
			XMLDocumentUtility.save(document, filename);

		} catch (Exception e) {
			throw new QueueException("Failed to save message ["
					+ message.getMessageUID() + "]", e);
		}
	}
}
