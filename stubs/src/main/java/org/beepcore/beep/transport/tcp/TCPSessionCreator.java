// Stand-in for org.beepcore.beep.transport.tcp.TCPSessionCreator (beepcore-java, not on any registry): opens a BEEP
// session as initiator over a TCP connection (RFC 3081).
package org.beepcore.beep.transport.tcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.beepcore.beep.core.BEEPException;

public final class TCPSessionCreator {

    /** Connect time-out (setting beep.connect.timeout.seconds, default 30). */
    private static final int CONNECT_TIMEOUT_MILLIS = (int) (Long.getLong("beep.connect.timeout.seconds", 30L) * 1000);

    private TCPSessionCreator() {
    }

    /** Connects, exchanges greetings and returns the session. */
    public static TCPSession initiate(String host, int port) throws BEEPException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // the connect failure is what is reported
            }
            throw new BEEPException("cannot connect to " + host + ":" + port, e);
        }
        return new TCPSession(socket);
    }
}
