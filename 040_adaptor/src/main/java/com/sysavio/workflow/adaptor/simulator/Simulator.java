/*
 * Adaptor that accepts a request only when the message's UID matches the UID of one of the
 * simulated messages loaded by SimulatorConfiguration. The UID comes from the identifiers in
 * messageIDClasses, tried in order; init, destroy and transmit do no work, and transmit returns
 * null.
 */
package com.sysavio.workflow.adaptor.simulator;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.adaptor.IAdaptor;
import com.sysavio.workflow.adaptor.IAdaptorRequest;
import com.sysavio.workflow.adaptor.IAdaptorResponse;
import com.sysavio.workflow.adaptor.conf.IAdaptorConfiguration;
import com.sysavio.workflow.adaptor.messageidentifier.IMessageIdentifier;
import com.sysavio.workflow.adaptor.messageidentifier.WPCLMessageIdentifier;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.IMessageUID;
import com.sysavio.workflow.message.WorkflowMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class Simulator implements IAdaptor {
	
	/**
	 * Tried in list order by getMessageUID; the first non-null UID wins, and an identifier that
	 * throws is logged and passed over.
	 */
	private List<IMessageIdentifier> messageIDClasses = new ArrayList<IMessageIdentifier>();
	
	private static final Logger LOGGER = new TitleWoContextLogger( Logger.getLogger( Simulator.class ) );

	private Simulator() {
		messageIDClasses.add( new WPCLMessageIdentifier() );
	}
	
	@Override
	public boolean canDeliver(IAdaptorRequest request) {

		try {
			// A null request or message is answered with false, not an exception.
			if (request == null || request.getMessage() == null) {
				return false;
			}
			
			IMessageUID uid = getMessageUID(request.getMessage());
			if (uid == null)
				return false;
			
			// The configuration is a shared instance filled once when its class loads, so each
			// call sees the same messages.
			SimulatorConfiguration simulatorConfig = SimulatorConfiguration.newInstance();
			HashMap<String, WorkflowMessage> simulatedMessages = simulatorConfig.getMessages();
			Iterator iterator = simulatedMessages.entrySet().iterator();
			// With no simulated messages configured, nothing can be delivered.
			if (!iterator.hasNext()) {
				return false;
			}
			
			// Every configured message is compared against the request's UID.
			while (iterator.hasNext()) {
				Map.Entry<String, WorkflowMessage> entry = (Map.Entry<String, WorkflowMessage>) iterator.next();
				WorkflowMessage msg = entry.getValue();
				// UIDs are compared with equals, so a match depends on how the UID type defines
				// equality.
				if (msg.getMessageUID().equals(uid)) {
					return true;
				}
			}
			return false;
		}catch (Exception e) {
			String msg = "Failure when determining if simulator can deliver message " 
					+ getMessageUID(request.getMessage()).getUID();
			// Failures are only logged at debug level and reported as false.
			LOGGER.debug( msg , e );
			return false;
		}	
	}

	@Override
	public void init(IAdaptorConfiguration conf) {

	}

	@Override
	public void destroy() {

	}

	@Override
	public IAdaptorResponse transmit(IAdaptorRequest request) {
		return null;
	}
	
	protected IMessageUID getMessageUID( IMessage message ) {

		for ( IMessageIdentifier identifier : messageIDClasses ) {
			IMessageUID uid = null;

			try {
				uid = identifier.identify( message );
			} catch ( Exception ex ) {
				LOGGER.warn( "Class " + identifier.getClass().getName() + " failed to determine message uid", ex );
			}

			if ( uid != null )
				return uid;
		}

		// Null when no identifier recognises the message.
		return null;
	}
}
