// Stand-in for org.beepcore.beep.core.Channel (beepcore-java, not on any registry): one channel of a BEEP session,
// running one profile: sends MSG messages and hands the peer's replies to a ReplyListener.
package org.beepcore.beep.core;

public interface Channel {

    int getNumber();

    String getProfile();

    Session getSession();

    /**
     * Sends a message; the replies (RPY or ERR, or ANS ... NUL) go to the listener as they arrive.
     *
     * @return the message's status (its number)
     */
    MessageStatus sendMSG(OutputDataStream stream, ReplyListener replyListener) throws BEEPException;

    /** Asks the peer to close the channel (code 200). */
    void close() throws BEEPException;
}
