// Stand-in for org.beepcore.beep.core.Message (beepcore-java, not on any registry): a received message: its kind
// (MSG, RPY, ERR, ANS, NUL), number, channel and entity.
package org.beepcore.beep.core;

public class Message {

    public static final int MESSAGE_TYPE_MSG = 1;
    public static final int MESSAGE_TYPE_RPY = 2;
    public static final int MESSAGE_TYPE_ERR = 3;
    public static final int MESSAGE_TYPE_ANS = 4;
    public static final int MESSAGE_TYPE_NUL = 5;

    private final Channel channel;
    private final int messageType;
    private final int msgno;
    private final int ansno;
    private final InputDataStream data;

    public Message(Channel channel, int messageType, int msgno, int ansno, InputDataStream data) {
        this.channel = channel;
        this.messageType = messageType;
        this.msgno = msgno;
        this.ansno = ansno;
        this.data = data;
    }

    public Channel getChannel() {
        return channel;
    }

    public int getMessageType() {
        return messageType;
    }

    public int getMsgno() {
        return msgno;
    }

    public int getAnsno() {
        return ansno;
    }

    public InputDataStream getDataStream() {
        return data;
    }
}
