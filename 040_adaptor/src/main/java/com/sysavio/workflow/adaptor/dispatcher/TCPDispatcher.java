/*
 * Sends one line of text over a plain TCP socket and reads one line back as the reply. The socket,
 * reader and writer are instance fields shared by the protected steps. send runs those steps in a
 * fixed order: connect, then openStreams, then sendMessage, and finally closeStreams and
 * disconnect. The final two null the fields, so every send uses a new connection.
 */
package com.sysavio.workflow.adaptor.dispatcher;

import com.sysavio.workflow.adaptor.conf.IDispatcherConfiguration;
import com.sysavio.workflow.comm.IDestination;
import com.sysavio.workflow.comm.TCPDevice;
import com.sysavio.workflow.message.IMessage;
import com.sysavio.workflow.message.TCPMessage;
import com.sysavio.workflow.message.TCPPayload;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

public class TCPDispatcher extends AbstractDispatcher {

    private static final Logger LOGGER = Logger.getLogger(TCPDispatcher.class);
    private Socket socket;
    private BufferedReader reader;
    private PrintWriter writer;

    /**
     * Leaves configuration and destination null. A subclass using this constructor must provide an
     * open socket through setSocket before send, since connect reads the destination only when no
     * connected socket is set.
     */
    protected TCPDispatcher() {

    }

    public TCPDispatcher(IDispatcherConfiguration conf, IDestination destination) {
        super(conf, destination);
    }

    protected BufferedReader getReader() {
        return reader;
    }

    protected void setReader(BufferedReader reader) {
        this.reader = reader;
    }

    protected Socket getSocket() {
        return socket;
    }

    protected void setSocket(Socket socket) {
        this.socket = socket;
    }

    protected PrintWriter getWriter() {
        return writer;
    }

    protected void setWriter(PrintWriter writer) {
        this.writer = writer;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.dispatcher.IDispatcher#send(com.sysavio.workflow.message
     * .IMessage)
     */
    public IMessage send(IMessage msg) throws DispatcherException {

        try {
            initialize();
            return sendMessage(msg);

        } finally {

            // Runs even when sending fails, so the socket is released after every call. The
            // exception from sendMessage reaches the caller unless destroy throws its own.
            destroy();
        }

    }

    protected void initialize() throws DispatcherException {
        LOGGER.debug("Initializing...");
        connect();
        openStreams();
    }

    protected void destroy() throws DispatcherException {
        LOGGER.debug("Destroying...");
        closeStreams();
        disconnect();
    }
    
    /* 
     * Only messages with a TCPPayload are handled; the response is a single line.
     */
    protected TCPMessage sendMessage(IMessage msg) throws DispatcherException {

        // The payload type is checked only after the connection is open; the finally block in send
        // still closes it.
        if (msg.getPayload() instanceof TCPPayload) {

            try {
                String payload = msg.getPayload().getContent();
                // The writer flushes on println, so the line is sent before the blocking readLine.
                // If the peer closes without sending a line, readLine returns null and the reply
                // payload holds null.
                writer.println(payload);
                String responseString = reader.readLine();
                TCPPayload responsePayload = new TCPPayload(responseString);
                TCPMessage responseMessage = new TCPMessage(responsePayload);
                return responseMessage;

            } catch (Exception ex) {
                throw new DispatcherException("Could not send message", ex);
            }

        } else {
            throw new DispatcherException("Cannot handle anything other than TCPPayload");
        }

    }

    /**
     * creates a new socket from the config
     * 
     * @throws DispatcherException if it cannot create a new connection
     */
    protected void connect() throws DispatcherException {
        // reconnect if the socket is missing, closed or not connected
        try {
            // An existing connected socket, such as one set through setSocket, is reused. After
            // destroy the field is null, so normally a new socket is opened here. A destination
            // that is not a TCPDevice fails with an unwrapped ClassCastException.
            if (socket == null || socket.isClosed() || !socket.isConnected()) {
                TCPDevice tcpDestination = (TCPDevice) getDestination();
                socket = new Socket(tcpDestination.getIP(), tcpDestination.getPort());
                LOGGER.debug("New socket created for: " + tcpDestination);
            }
        } catch (IOException ioe) {
            throw new DispatcherException("Could not connect to the destination", ioe);
        }
    }

    /**
     * closes the connection
     */
    protected void disconnect() throws DispatcherException {
        try {
            if (socket != null) {
                // check if the the connection is closed before actually closing it
                if (!socket.isClosed()) {
                    socket.close();
                }

                // Clearing the field makes the next connect open a new socket.
                socket = null;
            } else return;
        } catch (IOException ioe) {
            throw new DispatcherException("Could not disconnect", ioe);
        }
        LOGGER.debug("Socket disconnected");
    }

    /**
     * opens the In and Out Streams
     */
    protected void openStreams() throws DispatcherException {
        try {
            // Streams are created only when absent, so ones set through setReader or setWriter are
            // kept.
            if (reader == null) {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            }

            if (writer == null) {
                writer = new PrintWriter(socket.getOutputStream(), true);
            }
        } catch (IOException ioe) {
            throw new DispatcherException("Could not open streams", ioe);
        }
        LOGGER.debug("Opening streams successful");
    }

    /**
     * closes the In and Out Streams
     */
    protected void closeStreams() throws DispatcherException {
        try {
            if (reader != null) {
                // Closing the socket's input stream also closes the socket, so disconnect
                // afterwards finds it closed and only clears the field.
                reader.close();
                reader = null;
            }

            if (writer != null) {
                writer.close();
                writer = null;
            }

        } catch (IOException ioe) {
            throw new DispatcherException("Could not close the streams", ioe);
        }

        LOGGER.debug("Closing Streams successful");
    }
}
