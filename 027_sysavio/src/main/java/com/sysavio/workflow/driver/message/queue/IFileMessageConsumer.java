package com.sysavio.workflow.driver.message.queue;

import com.sysavio.workflow.core.service.Service;

import java.io.File;
import java.util.List;

public interface IFileMessageConsumer extends Service {
	/**
	 * 
	 * @param files
	 * @return the number of messages processed
	 */
	public long handle(List<File> files);
	
	public String getWorkDir();
	
	/**
	 * Consumers skip files for which this returns false.
	 */
	public boolean isOwner(String fileName);
}
