package com.sysavio.workflow.webservice.stub;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 * For every WF_HOUSE_FILE_READY message, a socket is opened and message is sent on that
 * socket to start the encryption for the given .mpg file
 * 
 *
 */
public class VTPSEncryption extends Thread {
	
	private static final Logger logger = Logger.getLogger(VTPSEncryption.class);
	private static final int THREAD_SLEEP_TIME = 1000;
	
	String houseMatId;
	String broadcastMatId;
	String vtpsIP;
	int vtpsPort;
	int channel;
	
	public VTPSEncryption ( String houseMatId, String broadcastMatId, String vtpsIP, int vtpsPort, int channel ) {
		this.houseMatId = houseMatId;
		this.broadcastMatId = broadcastMatId;
		this.vtpsIP = vtpsIP;
		this.vtpsPort = vtpsPort;
		this.channel = channel;
	}
	
	@Override
	public void run () {
		Socket socket = null;			
		PrintWriter writer = null;				
		
		try {		
			socket = new Socket(vtpsIP, vtpsPort);						
			writer = new PrintWriter(socket.getOutputStream(), true); 
			
			// send the login data
			writer.println("user root <password>");
			Thread.sleep(THREAD_SLEEP_TIME);
			// send the ping
			writer.println("ping");
			Thread.sleep(THREAD_SLEEP_TIME);
			// send the job request
			writer.println("start "+String.valueOf(channel)+" "+broadcastMatId+" "+houseMatId);					
			logger.info("sent job request for: " + broadcastMatId+", "+houseMatId+", on channel="+channel);
			
			// sleep for processing
			Thread.sleep(10*THREAD_SLEEP_TIME);
		}
		catch (IOException ioe) {
			logger.error(ioe);
		}
		catch (InterruptedException e) {
			logger.error(e);
		}
		finally {
			if (writer != null) {
				writer.close();
			}
			try {
				if (socket != null) {
					socket.close();
				}
			} 
			catch(IOException e) {
				logger.error("Exception while closing socket: ", e);
			}		
		}								
	}	
}
