// Stand-in for org.beepcore.beep.core.ReplyListener (beepcore-java, not on any registry): receives the replies to a
// message sent with Channel.sendMSG.
package org.beepcore.beep.core;

public interface ReplyListener {

    void receiveRPY(Message message);

    void receiveERR(Message message);

    void receiveANS(Message message);

    void receiveNUL(Message message);
}
