package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.ISource;
import com.sysavio.workflow.message.IMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class AdaptorRequestImpl.
 */
public class AdaptorRequestImpl implements IAdaptorRequest {

    private IMessage message;
    private List<IDestination> destinations;
    private ISource source;

    /**
     * Instantiates a new adaptor request impl.
     * 
     * @param message
     *            the message
     */
    public AdaptorRequestImpl(final IMessage message) {
        // Starts with an empty mutable list so destinations can be added later; the source stays
        // null for requests built this way.
        this(message, new ArrayList<IDestination>());
    }

    /**
     * Instantiates a new adaptor request impl.
     * 
     * @param message
     *            the message
     * @param destinations
     *            the destinations
     */
    public AdaptorRequestImpl(final IMessage message, final List<IDestination> destinations) {
        this(message, null, destinations);
    }

    /**
     * Instantiates a new adaptor request impl.
     * 
     * @param message
     *            the message
     * @param source
     *            the source
     */
    public AdaptorRequestImpl(final IMessage message, final ISource source) {
        this(message, source, new ArrayList<IDestination>());
    }

    /**
     * Instantiates a new adaptor request impl.
     * 
     * @param message
     *            the message
     * @param source
     *            the source
     * @param destinations
     *            the destinations
     */
    public AdaptorRequestImpl(final IMessage message, final ISource source,
            final List<IDestination> destinations) {
        // Null destinations are rejected so getDestinations never returns null; an empty list is
        // accepted, and message and source may both be null.
        if (destinations == null) {
            throw new AdaptorRuntimeException("Destinations cannot be null");
        }
        this.message = message;
        // The caller's list is stored as given, so later changes to it show through
        // getDestinations.
        this.destinations = destinations;
        this.source = source;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.IAdaptorRequest#getMessage()
     */
    public IMessage getMessage() {
        return message;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.IAdaptorRequest#getDestinations()
     */
    public List<IDestination> getDestinations() {
        return destinations;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.IAdaptorRequest#getSource()
     */
    public ISource getSource() {
        return source;
    }

}
