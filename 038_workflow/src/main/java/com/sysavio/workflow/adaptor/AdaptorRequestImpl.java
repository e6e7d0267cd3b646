package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * This implementation of {@link IAdaptorRequest} assumes that there is a single message
 * and a single source and zero or more destinations associated with the request.
 * The constructors ensure that the destination list is never null even if 
 * constructed without one.
 */
public class AdaptorRequestImpl implements IAdaptorRequest
{
    /**
     * Never null: every constructor path ends in the four-argument constructor, which rejects
     * null.
     */
    private List<IDestination> destinations;

    private IMessage message;

    private ISource source;

    /**
     * Constructs an instance of the request with an IMessage
     * and initializes the destinations to an empty list
     *
     * @param message a message to associate with the AdaptorRequest
     */	
	public AdaptorRequestImpl( IMessage message )
	{
		// The source is left null on this path.
		this( message, new ArrayList<IDestination>() );
	}
    /**
     * Constructs an instance of the request with an IMessage
     * and a list of destinations
     *
     * @param message a message to associate with the AdaptorRequest
     * @param destinations a list of destinations for message
     */	
	public AdaptorRequestImpl( IMessage message, List<IDestination> destinations )
	{
		// Source is null here; getSource() returns null for requests built this way.
		this( message, null, destinations );
	}
    /**
     * Constructs an instance of the request with an IMessage
     * and initializes the destinations to an empty list
     *
     * @param message a message to associate with the AdaptorRequest
     * @param source the source of the request
     */	
	public AdaptorRequestImpl( IMessage message, ISource source )
	{
		// A fresh list per instance, so requests never share a destination list.
		this( message, source, new ArrayList<IDestination>() );
	}
    /**
     * Constructs an instance of the request initialized with an IMessage,
     * and ISource and a list of destinations
     *
     * @param message a message to associate with the AdaptorRequest
     * @param source the source of the message
     * @param destinations a list of destinations for message
     *
     * @throws AdaptorRuntimeException if destinations is null 
     */	
	public AdaptorRequestImpl( IMessage message, ISource source, List<IDestination> destinations )
	{
		if( destinations == null )
		{
			throw new AdaptorRuntimeException( "Destinations cannot be null" );
		}
		this.message = message;
		// Stored by reference, not copied; changes the caller makes to the list later are seen
		// through getDestinations().
		this.destinations = destinations;
		this.source = source;
	}
	
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.IAdaptorRequest#getMessage()
	 */
	@Override
	public IMessage getMessage() {
		return message;
	}
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.IAdaptorRequest#getDestinations()
	 */
	@Override
	public List<IDestination> getDestinations() {
		// Returns the live list, so callers adding to it change this request's destinations.
		return destinations;
	}
	/* (non-Javadoc)
	 * @see com.sysavio.workflow.adaptor.IAdaptorRequest#getSource()
	 */
	@Override
	public ISource getSource() {
		return source;
	}   
}
