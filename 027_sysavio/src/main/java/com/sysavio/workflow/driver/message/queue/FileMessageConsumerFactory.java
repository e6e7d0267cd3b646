/*
 * Builds a FileMessageConsumer rooted at the configured install directory and wired to the message
 * producer service, a TimerFileWatcher and the cluster service.
 */
package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.driver.internal.ServiceLookup;
import com.sysavio.workflow.message.producer.IMessageProducer;
import com.sysavio.workflow.util.ApplicationProperties;

import org.springframework.util.Assert;

public class FileMessageConsumerFactory {
    private FileMessageConsumerFactory() {
    }

    public static IFileMessageConsumer create() {
    	IMessageProducer producer = ServiceLookup.findMessageProducerService();
    	
    	// A missing producer makes Assert.notNull throw IllegalArgumentException before any folder
    	// is created.
    	Assert.notNull(producer, "Cannot find the Message Producer service !");

    	TimerFileWatcher fileWatcher = new TimerFileWatcher();

    	FileMessageConsumer fileMessageConsumer = new FileMessageConsumer(producer, getOffloadQueueDir(), fileWatcher);
    	// Set after construction, because the consumer needs it before its first handle call.
    	fileMessageConsumer.setClusterService(ServiceLookup.findClusterService());
    	
    	return fileMessageConsumer;
    }
    
    public static String getOffloadQueueDir() {
		String dir = null;
		try {
			dir = ApplicationProperties.getInstance().getProperty(
					"install.dir");
		} catch (Exception e) {
			// Any failure reading the property becomes an IllegalStateException that carries the
			// cause.
			throw new IllegalStateException(
					"Application install directory is not configured", e);
		}
		return dir;
	}
    
    
}
