/*
 * Checks that a Baton server is reachable by calling its Baton.majorVersion XML-RPC method, and
 * reports the outcome to the heartbeat framework. The strategy object is itself the heartbeat
 * command, so each scheduled beat runs run() on this instance against the current resource's
 * heartbeat connection string. Any non-null reply that is not an exception counts as alive and
 * fires a success event. A null reply, an exception-typed reply or any thrown exception fires a
 * failure event whose message carries the reason.
 */
package com.sysavio.workflow.device.baton;

import com.sysavio.workflow.resourcemanager.entities.Resource;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.AbstractHeartBeatStrategy;
import com.sysavio.workflow.resourcemanager.mgmt.heartbeat.ResourceHeartBeatEvent;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;

/**
 * The Heartbeat Strategy for the Baton Adaptor Resource. Simply pings Baton to 
 * determine if it is running or not. The strategy is to receive the response
 * and report it, successful or not successful via the two fire Events methods.
 *
 */
public class BatonAdaptorHBS extends AbstractHeartBeatStrategy implements Runnable {
	
	private static final Logger logger = Logger.getLogger(BatonAdaptorHBS.class);

	@Override
	protected Runnable getHeartBeatCommand() {
		// Returning this means the base class runs run() on this same object, reading
		// getResource() each time.
		return this;
	}

	@Override
	public void run() {
		Resource hbResource = getResource();
		String connectionString = hbResource.getHeartbeatConnectionString();
		String name = ""+hbResource.getId()+" "+hbResource.getName();
		ResourceHeartBeatEvent event = null;
		logger.debug("BatonAdaptortHBS.run... HB for "+name+" is Successful");

		try {
			XmlRpcClient baton = buildRPCClient(connectionString);
			Vector<String> params = new Vector<String>();
			// The version number itself is ignored; only getting a usable reply matters. The
			// method takes no arguments, hence the empty vector.
			Object result = baton.execute("Baton.majorVersion", params);
			String errorMessage = "Baton not available";
			if (result == null) {
				event = createEvent(errorMessage);	
				fireHeartBeatFailureEvent(event);
				return;
			}
			// Treats an exception object returned as the result, rather than thrown, as a failure,
			// appending its message to the base error text.
			if (result instanceof org.apache.xmlrpc.XmlRpcException
				|| result instanceof org.apache.xmlrpc.client.XmlRpcClientException
				|| result instanceof java.net.MalformedURLException
				|| result instanceof java.io.IOException) {
				Exception ex = (Exception) result;
				errorMessage = errorMessage + ex.getLocalizedMessage();
				logger.error("Baton not availanle - " + errorMessage);
				event = createEvent(errorMessage);
				fireHeartBeatFailureEvent(event);
				return;
			}
			event = createEvent("HB for "+name+"is Successful");
			fireHeartBeatSuccessEvent(event);
		} catch (XmlRpcClientException e) {
			logger.error("Problem with XMLRPC method call from client side.", e);
			event = createEvent("Baton not available -"+e.getLocalizedMessage());
			fireHeartBeatFailureEvent(event);
		} catch (MalformedURLException e) {
			logger.error("URL of BATON Application is invalid.", e);
			event = createEvent("Baton not available -"+e.getLocalizedMessage());
			fireHeartBeatFailureEvent(event);			
		} catch (XmlRpcException e) {
			logger.error("Problem with XMLRPC method call from client side.", e);
			event = createEvent("Baton not available - "+ e.getLocalizedMessage());
			fireHeartBeatFailureEvent(event);
		} catch (IOException e) {
			logger.error("IO Problem", e);
			event = createEvent("Baton not available - "+ e.getLocalizedMessage());
			fireHeartBeatFailureEvent(event);
		} catch (Exception e){
			logger.error("Catched exception in the Baton HB ", e);
			event = createEvent("Baton not available - "+ e.getLocalizedMessage());
			fireHeartBeatFailureEvent(event);
		}
	}	

	private ResourceHeartBeatEvent createEvent(String msg) {
		ResourceHeartBeatEvent event = new ResourceHeartBeatEvent(this, this.getResource(), msg);
		return event;
	}

	private XmlRpcClient buildRPCClient(String host) throws Exception{
		final XmlRpcClient client = new XmlRpcClient();
		final XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		
		URL clientURL = new URL(host);
		String userInfo = clientURL.getUserInfo();
		// credentials are optional in the connection string
		String[] user = userInfo != null ? userInfo.split(":") : null;
		if (user != null && user.length > 1) {
			config.setBasicUserName(user[0]);
			config.setBasicPassword(user[1]);
		}	
		config.setServerURL(new URL(stripUserInfo(host)));
		
		client.setConfig(config);
		return client;
	}
	
	private String stripUserInfo(String host) throws Exception {
		URL clientURL = new URL(host);
		// Rebuilds the URL from protocol, host, port and path, so user info, query and fragment
		// are dropped.
		return clientURL.getProtocol()+"://"+clientURL.getHost()+":"+clientURL.getPort()+clientURL.getPath();
	}
}
