/*
 * Logs each watch-folder event with the event kind and the file's absolute path, then holds the
 * calling thread for 40 seconds. The same steps run for created, updated and deleted events.
 */
package com.sysavio.workflow.webservice.watchfolder;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.message.WorkflowMessageFactory;

import org.apache.log4j.Logger;

public class TestProcess implements IProcess {

	private static Logger logger = Logger.getLogger(TestProcess.class);

	@Override
	public void fileCreated(FileInfo fileName) {

		print(fileName.getAbsolutePath(), "created");
		sleep();

	}

	@Override
	public void fileUpdated(FileInfo fileName) {
		print(fileName.getAbsolutePath(), "updated");
		sleep();
	}

	@Override
	public void fileDeleted(FileInfo fileName) {
		print(fileName.getAbsolutePath(), "deleted");
		sleep();
	}

	public void init() {
		logger.info("TestProcessor initialized");
	}

	private void print(String msg, String type) {
		logger.info(this.getClass().getSimpleName() + " received " + type
				+ " event for " + msg);
	}

	private void sleep() {
		try {
			logger.info("Sleeping...");
			// 40000 ms is 40 seconds, during which the thread that delivered the event stays
			// blocked.
			Thread.sleep(40000);
			logger.info("Awoke...");
		} catch (InterruptedException e) {
			// An interrupt ends the wait early and is only logged.
			logger.error("Exception while sleeping", e);
		}
	}
	
	private void sendTestMessage(){
		try
		{
			WorkflowMessage message=WorkflowMessageFactory.createControlMessage("TEST_UID");
			// Any failure while building or sending the control message is caught and logged, so
			// it never reaches the caller.
			Dispatcher.send(message);
		}
		catch(Exception ex){
			logger.error("Exception while sending the message", ex);				
		}
	}

}
