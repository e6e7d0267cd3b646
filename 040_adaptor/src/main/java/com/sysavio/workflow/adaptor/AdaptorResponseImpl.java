package com.sysavio.workflow.adaptor;

import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.message.IMessage;

/**
 * The Class AdaptorResponseImpl.
 */
public class AdaptorResponseImpl implements IAdaptorResponse {

    /**
     * Holds one message only; it stays null after the no-argument constructor until addMessage is
     * called.
     */
    private IMessage message;

    /**
     * Instantiates a new adaptor response impl.
     */
    public AdaptorResponseImpl() {
    }

    /**
     * Instantiates a new adaptor response impl.
     * 
     * @param message
     *            the message
     */
    public AdaptorResponseImpl(final IMessage message) {
        this.message = message;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.IAdaptorResponse#getMessage()
     */
    public IMessage getMessage() {
        return this.message;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.sysavio.workflow.adaptor.IAdaptorResponse#addMessage(com.sysavio
     * .workflow.message.IMessage, com.sysavio.workflow.comm.IDestination)
     */
    public void addMessage(final IMessage message, final IDestination destination) {
        // Only the last added message is kept; the destination is ignored
        this.message = message;
    }

}
