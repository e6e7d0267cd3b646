/*
 * Heartbeat strategy for a Titan resource: the framework gets this object as its heartbeat
 * command, and run opens a session and channel to the resource's connection string, firing a
 * success event if both open and a failure event otherwise. Nothing is kept between runs, since
 * each test closes whatever it opened.
 */
package com.sysavio.workflow.device.ateme;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import org.apache.log4j.Logger;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.Session;

public class TitanFileAdaptorHBS extends AbstractHeartBeatStrategy implements Runnable {
	private static final Logger logger = Logger.getLogger(TitanFileAdaptorHBS.class);
	
	public void run() {
		Resource resource = getResource();
		
		String connectionString = resource.getConnectionString();
		
      String name = "" + resource.getId() + " " + resource.getName();
		
		logger.debug("Titan File Adaptor attempting heartbeat for " + name);
		
      boolean alive = testConnection(connectionString);
		
		if (alive) {
      	
      	// raise success event
      	fireHeartBeatSuccessEvent(createEvent("Heartbeat for " + name + "is successful"));
      }
      else {
      	// raise failure event
      	logger.error("Error connecting to resource " + name);
      	fireHeartBeatFailureEvent(createEvent("Titan File resource " + name + " not available."));
      }
		
	}
	
	private  ResourceHeartBeatEvent createEvent(String message) {

      // Every event carries this strategy as its source together with the current resource.
      ResourceHeartBeatEvent event = new ResourceHeartBeatEvent(this, getResource(), message);

      return event;
  }
	
	private boolean testConnection(String connectionString)
	{
		Session session = null;
		Channel channel = null;
    	boolean status = false;
	    try 
	    {
            // The status becomes true only if the session and the channel both start without an
            // exception; any exception is printed and leaves it false.
            session = BEEPSession.startSession(connectionString);
	      channel = BEEPSession.startChannel(session);
	        status=true;
	    }
	    
	    catch(Exception e)
	    {
	    	e.printStackTrace();

	    } 
	    finally
	    {
	       // Each close is wrapped separately, so a failure closing the channel, including one
	       // that never opened, still lets the session close, and close errors never change the
	       // returned status.
	       try
	       {
	          channel.close(); 
	       }
	       catch(Exception e){}
	       try
	       {
	          session.close();
	       }
	       catch(Exception e){}
	       
	       
	    }
	    return status;
	    
	    }

	@Override
	protected Runnable getHeartBeatCommand() {
	
		// Returns itself, so run is the task the heartbeat framework executes.
		return this;
	}


}
