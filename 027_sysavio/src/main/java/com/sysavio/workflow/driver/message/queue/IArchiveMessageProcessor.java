/*
 * Handles one chunk of archive messages; false makes the consumer nack the delivery.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.message.ArchiveMessageChunk;

public interface IArchiveMessageProcessor {
    Boolean processMessages(ArchiveMessageChunk archiveMessages);
    
}
