// Stand-in for org.beepcore.beep.lib.Reply (beepcore-java, not on any registry): a ReplyListener that keeps the
// replies for a caller that waits for them (getNextReply).
package org.beepcore.beep.lib;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.ReplyListener;

public class Reply implements ReplyListener {

    private final LinkedBlockingQueue<Message> replies = new LinkedBlockingQueue<>();
    private volatile boolean complete;

    /** The next reply (RPY, ERR or ANS; NUL ends the answers); waits at most the time-out (setting
     * beep.reply.timeout.seconds, default 300). */
    public Message getNextReply() throws BEEPException {
        try {
            Message m = replies.poll(Long.getLong("beep.reply.timeout.seconds", 300L), TimeUnit.SECONDS);
            if (m == null) {
                throw new BEEPException("no reply in time");
            }
            return m;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new BEEPException("interrupted while waiting for a reply", e);
        }
    }

    /** Whether more replies may come (false after RPY, ERR or NUL). */
    public boolean hasNext() {
        return !complete || !replies.isEmpty();
    }

    public void receiveRPY(Message message) {
        complete = true;
        replies.add(message);
    }

    public void receiveERR(Message message) {
        complete = true;
        replies.add(message);
    }

    public void receiveANS(Message message) {
        replies.add(message);
    }

    public void receiveNUL(Message message) {
        complete = true;
        replies.add(message);
    }
}
