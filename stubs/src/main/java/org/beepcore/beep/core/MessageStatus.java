// Stand-in for org.beepcore.beep.core.MessageStatus (beepcore-java, not on any registry): the number under which a
// message was sent.
package org.beepcore.beep.core;

public class MessageStatus {

    private final int msgno;

    public MessageStatus(int msgno) {
        this.msgno = msgno;
    }

    public int getMsgno() {
        return msgno;
    }
}
