// Stand-in for org.beepcore.beep.core.Session (beepcore-java, not on any registry): a BEEP session (RFC 3080): the
// channels to one peer over one connection (TCP mapping, RFC 3081: org.beepcore.beep.transport.tcp).
package org.beepcore.beep.core;

public interface Session {

    /**
     * Starts a channel with a profile that the peer offers.
     *
     * @param profile the profile URI
     * @throws BEEPException when the peer refuses it or the session is closed
     */
    Channel startChannel(String profile) throws BEEPException;

    /** The profile URIs that the peer offered in its greeting. */
    String[] getPeerProfiles();

    /** Closes every channel and the session, then the connection. */
    void close() throws BEEPException;
}
