package com.sysavio.workflow.driver.message.queue;

public interface IFileWatcher {
	/**
	 * Start to watch the file system
	 * @throws InterruptedException
	 */
	public void start()  throws InterruptedException;
	
	/**
	 * Stop to watch the file system
	 * @throws InterruptedException
	 */
	public void stop() throws InterruptedException;

	/**
	 * FileMessageConsumer sets itself here in its constructor, before start.
	 */
	public void setFileMessageConsumer(IFileMessageConsumer fileMessageConsumer);
}
