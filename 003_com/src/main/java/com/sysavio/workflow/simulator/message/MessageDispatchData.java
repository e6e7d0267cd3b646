package com.sysavio.workflow.simulator.message;

import java.io.Serializable;

/**
 * This class is used to pass the data necessary to transmit a Message object.
 * It wraps the message to be sent with the values needed to form the SOAP
 * request (soapAction) and transmit the message (destinationURL).
 */
public class MessageDispatchData implements Serializable {

    /**
     * Version UID required by this Serializable class.
     */
    private static final long serialVersionUID = 3550694960949614628L;

    /**
     * The Message object that will be sent.
     */
    private Message message;

    /**
     * The destination of the service that will receive this message.
     */
    private String destinationURL;

    /**
     * The value to pass in the Action header of the SOAP message.
     */
    private String soapAction;

    /**
     * Instantiates a new message dispatch data.
     */
    public MessageDispatchData() {
    }

    /**
     * Instantiates a new message dispatch data.
     * 
     * @param message
     *            the message being sent.
     * @param url
     *            the destination of the service that will receive this message.
     * @param soapAction
     *            the value to pass in the SoapAction.
     */
    public MessageDispatchData(Message message, String url, String soapAction) {
        // References are stored as given with no null checks. A null message fails later, when the
        // dispatcher reads its ID.
        this.message = message;
        this.destinationURL = url;
        this.soapAction = soapAction;
    }

    /**
     * @return the destinationURL
     */
    public String getDestinationURL() {
        // The URL is kept as text and parsed only at send time. Bad syntax therefore surfaces
        // then, as a MessageDispatchException, not here.
        return destinationURL;
    }

    /**
     * @param destinationURL
     *            the destinationURL to set
     */
    public void setDestinationURL(String destinationURL) {
        this.destinationURL = destinationURL;
    }

    /**
     * @return the message
     */
    public Message getMessage() {
        return message;
    }

    /**
     * @param message
     *            the message to set
     */
    public void setMessage(Message message) {
        this.message = message;
    }

    /**
     * @return the soapAction
     */
    public String getSoapAction() {
        // Added verbatim as a MIME header of the outgoing request.
        return soapAction;
    }

    /**
     * @param soapAction
     *            the soapAction to set
     */
    public void setSoapAction(String soapAction) {
        this.soapAction = soapAction;
    }

}
