package com.sysavio.workflow.simulator.message;

import com.sysavio.workflow.simulator.message.event.MessageEventListener;
import com.sysavio.workflow.simulator.message.event.MessageReceivedEvent;
import com.sysavio.workflow.simulator.message.event.MessageSendEvent;

import javax.swing.SwingUtilities;
import javax.swing.event.EventListenerList;

import org.apache.log4j.Logger;

/**
 * This abstract class represents the generic Message Event Handler. Any objects
 * that need to receive messages when messages are sent or received are
 * responsible for implementing this class and using its event handling methods.
 * 
 * <p>
 * It is also responsible for ensuring that any events that cause the UI to be
 * updated are handled on the swing Event Dispatching Thread to ensure thread
 * safety.
 */
public abstract class MessageHandler {

    /**
     * List of the listeners registered to receive the Message Event.
     */
    protected EventListenerList messageEventListenerList = null;

    /**
     * Creates the MessageHandler. This class is abstract and non-instantiable.
     */
    public MessageHandler() {
        // Created here so subclasses can register listeners from construction on.
        messageEventListenerList = new EventListenerList();
    }

    /**
     * Adds the specified handler as a Message listener to this handler.
     * 
     * @param listener
     *            the listener to notify when Message events occur.
     */
    public synchronized void addMessageEventListener(MessageEventListener listener) {
        // Synchronized together with the fire methods, so registration never interleaves with a
        // notification pass. Adding the same listener twice makes it notified twice.
        messageEventListenerList.add(MessageEventListener.class, listener);
    }

    /**
     * Removes the specified handler as a Message listener from this handler.
     * 
     * @param listener
     *            the listener to remove.
     */
    public synchronized void removeMessageEventListener(
    		MessageEventListener listener) {
        messageEventListenerList.remove(MessageEventListener.class, listener);
    }

    /**
     * Creates and asynchronously notifies the registered Message listeners to
     * react to the received message event.
     * 
     * @param message
     *            the message to handle.
     */
    protected void handleReceivedMessage(Message message) {
        // May be called from any thread. Listeners run later on the Event Dispatch Thread, in
        // posting order, and the caller does not wait.
        SwingUtilities
                .invokeLater(new MessageReceivedEventTrigger(message));
    }

    /**
     * Sends the event to each listener that it is registered to receive the
     * received Message event.
     * 
     * @param event
     *            the populated Message Received event
     */
    protected synchronized void fireReceivedMessageEvent(
    		MessageReceivedEvent event) {

        // getListeners returns a fresh array. Listeners added or removed during this loop do not
        // affect the current pass.
        MessageEventListener[] listeners = messageEventListenerList
                .getListeners(MessageEventListener.class);

        for (MessageEventListener listener : listeners) {
            listener.handleReceivedMessage(event);
        }
    }

    /**
     * Creates and asynchronously notifies the registered Message listeners to
     * react to the event that was triggered by a Response message handled by
     * the simulator and will be automatically sending another Message Request.
     * 
     * @param dispatchData
     *            the data required to send the outgoing Message Request.
     */
    protected void handleOutgoingMessage(MessageDispatchData dispatchData) {
        
        // Null dispatch data is ignored and no event fires.
        if (dispatchData == null) {
            return;
        }
        
        // Deferred to the Event Dispatch Thread, like received messages, so listeners can update
        // the UI directly.
        SwingUtilities.invokeLater(new OutgoingMessageEventTrigger(dispatchData));
    }

    /**
     * Sends the event to each listener that it is registered to receive the
     * outgoing Message event.
     * 
     * @param event
     *            the populated Message Send event.
     */
    protected synchronized void fireOutgoingMessageEvent(MessageSendEvent event) {

        // The same snapshot behaviour as in fireReceivedMessageEvent applies here.
        MessageEventListener[] listeners = messageEventListenerList
                .getListeners(MessageEventListener.class);

        for (MessageEventListener listener : listeners) {
            listener.handleOutgoingMessage(event);
        }
    }

    /**
     * Inner class used to trigger any auto-generated Message Requests on the
     * Event Dispatch thread (to ensure thread safety).
     * 
     */
    private class OutgoingMessageEventTrigger implements Runnable {

        /**
         * The data required to send this Message Event.
         */
        private MessageDispatchData messageData = null;

        /**
         * The instance logger object used by this class.
         */
        private Logger logger = Logger.getLogger(getClass());

        /**
         * Creates a new OutgoingMessageEventTrigger used to handle an auto-
         * generated Message that will be sent when this one is received.
         * 
         * @param data
         *            The data required to send the outgoing Message event.
         */
        public OutgoingMessageEventTrigger(MessageDispatchData data) {
            this.messageData = data;
        }

        /**
         * Runs the required Message events on the Event Dispatch thread.
         */
        public void run() {

            String log = "Firing the Auto-Response Message Event on the "
                    + "Event Dispatch Thread "
                    + " to send auto-response Message #"
                    + messageData.getMessage().getId()
                    + " in response to Message #"
                    + messageData.getMessage().getAutoResponseId() + ".";

            logger.debug(log);

            // The event source is the outer handler, not this Runnable, so listeners see which
            // handler fired it.
            MessageSendEvent event = new MessageSendEvent(
                    MessageHandler.this, messageData);

            fireOutgoingMessageEvent(event);

            log = "Finished firing event for Message #"
                    + messageData.getMessage().getId();

            logger.debug(log);
        }
    }

    /**
     * Inner class used to trigger any Message Response events on the Event
     * Dispatch thread (to ensure thread safety).
     * 
     */
    private class MessageReceivedEventTrigger implements Runnable {

        /**
         * The received Message.
         */
        private Message message = null;

        /**
         * The instance logger object used by this class.
         */
        private Logger logger = Logger.getLogger(getClass());

        /**
         * Creates a new Message Response Event Trigger.
         * 
         * @param message
         *            The response to handle.
         */
        public MessageReceivedEventTrigger(Message message) {
            this.message = message;
        }

        /**
         * Runs the required Message Response Events on the Event Dispatch
         * thread.
         */
        public void run() {

            String log = "Firing the Message Received Event on the "
                    + "Event Dispatch Thread ";
            
            // Only the Response type changes the wording; every other type logs as a received
            // message.
            if (message.getType() == MessageType.Response) {
                log += ("in Response to Message #");
                
            } else {
                log += ("for Received Message #");
            }
            
            log += message.getId() + ".";
            logger.debug(log);

            MessageReceivedEvent event = new MessageReceivedEvent(
                    MessageHandler.this, message);

            // The fire methods lock the handler, so a slow listener keeps add/remove callers on
            // other threads waiting until it returns.
            fireReceivedMessageEvent(event);
            log = "Finished firing event for Message #" + message.getId();
            logger.debug(log);
        }
    }
}
