// Stand-in for org.beepcore.beep.transport.tcp.TCPSession (beepcore-java, not on any registry): a BEEP session
// (RFC 3080) over TCP (RFC 3081), as initiator: greetings, channel start and close on channel 0, MSG / RPY / ERR /
// ANS / NUL frames with their sequence numbers, fragmentation, and the SEQ window (4096 bytes each way). Requests
// that the peer sends on a channel are refused (ERR 500): this side only asks.
package org.beepcore.beep.transport.tcp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.InputDataStream;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.MessageStatus;
import org.beepcore.beep.core.OutputDataStream;
import org.beepcore.beep.core.ReplyListener;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.lib.Reply;

/**
 * A daemon reader thread, started by the constructor before the greeting is sent, owns all input:
 * it parses each frame, answers it with a SEQ that reopens the full window, joins fragments by
 * type, msgno and ansno, and either handles channel-zero traffic itself or passes replies to the
 * listener registered under the msgno. Callers such as startChannel and close block in
 * Reply.getNextReply until that thread delivers the channel-zero reply, so they must not run on
 * the reader thread. Senders wait in sendFrame while the peer's window is used up, and SEQ frames
 * wake them. When the reader stops, for any reason, closed is set, a pending greeting wait is
 * released, and each waiting listener receives an ERR 421.
 */
public class TCPSession implements Session {

    private static final int WINDOW = 4096;
    private static final String BEEP_XML = "application/beep+xml";
    private static final Pattern PROFILE_URI = Pattern.compile("<profile[^>]*\\suri\\s*=\\s*['\"]([^'\"]+)['\"]");
    private static final Pattern CLOSE_NUMBER = Pattern.compile("<close[^>]*\\snumber\\s*=\\s*['\"](\\d+)['\"]");
    private static final Pattern ERROR_TEXT = Pattern.compile("<error[^>]*\\scode\\s*=\\s*['\"](\\d+)['\"][^>]*>([^<]*)");

    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final Map<Integer, ChannelImpl> channels = new ConcurrentHashMap<>();
    private final CountDownLatch greeted = new CountDownLatch(1);
    private final List<String> peerProfiles = new ArrayList<>();
    private volatile String greetingError;
    private volatile boolean closed;
    private int nextChannel = 1;

    TCPSession(Socket socket) throws BEEPException {
        this.socket = socket;
        try {
            this.in = new BufferedInputStream(socket.getInputStream());
            this.out = socket.getOutputStream();
        } catch (IOException e) {
            throw new BEEPException(e);
        }
        ChannelImpl zero = new ChannelImpl(0, null);
        channels.put(0, zero);
        Thread reader = new Thread(this::readLoop, "beep-reader-" + socket.getRemoteSocketAddress());
        reader.setDaemon(true);
        reader.start();
        try {
            zero.sendFrame("RPY", 0, payload(BEEP_XML, "<greeting />\r\n"), -1);
            if (!greeted.await(Long.getLong("beep.connect.timeout.seconds", 30L), TimeUnit.SECONDS)) {
                throw new BEEPException("no greeting from the peer");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            abort();
            throw new BEEPException("interrupted during the greeting", e);
        } catch (IOException e) {
            abort();
            throw new BEEPException("cannot send the greeting", e);
        } catch (BEEPException e) {
            abort();
            throw e;
        }
        if (greetingError != null) {
            abort();
            throw new BEEPException("the peer refused the session: " + greetingError);
        }
    }

    @Override
    public String[] getPeerProfiles() {
        synchronized (peerProfiles) {
            return peerProfiles.toArray(new String[0]);
        }
    }

    @Override
    public Channel startChannel(String profile) throws BEEPException {
        int number;
        synchronized (this) {
            number = nextChannel;
            nextChannel += 2;
        }
        ChannelImpl channel = new ChannelImpl(number, profile);
        channels.put(number, channel);
        String start = "<start number='" + number + "'>\r\n<profile uri='" + profile + "' />\r\n</start>\r\n";
        Message reply = askChannelZero(start);
        String text = reply.getDataStream().getString();
        if (reply.getMessageType() != Message.MESSAGE_TYPE_RPY || !text.contains("<profile")) {
            channels.remove(number);
            throw new BEEPException("channel start refused: " + errorText(text));
        }
        return channel;
    }

    @Override
    public void close() throws BEEPException {
        if (closed) {
            return;
        }
        try {
            for (ChannelImpl c : new ArrayList<>(channels.values())) {
                if (c.number != 0) {
                    c.close();
                }
            }
            Message reply = askChannelZero("<close number='0' code='200' />\r\n");
            if (reply.getMessageType() != Message.MESSAGE_TYPE_RPY) {
                throw new BEEPException("session close refused: " + errorText(reply.getDataStream().getString()));
            }
        } finally {
            abort();
        }
    }

    private Message askChannelZero(String xml) throws BEEPException {
        Reply reply = new Reply();
        channels.get(0).sendMSG(new StringOutputDataStream(BEEP_XML, xml), reply);
        return reply.getNextReply();
    }

    private void abort() {
        closed = true;
        try {
            socket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
    }

    private static byte[] payload(String contentType, String body) {
        return new StringOutputDataStream(contentType, body).toBytes();
    }

    private static String errorText(String xml) {
        Matcher m = ERROR_TEXT.matcher(xml);
        return m.find() ? m.group(1) + " " + m.group(2).trim() : xml.trim();
    }

    // ------------------------------------------------------------------ reading

    private void readLoop() {
        try {
            while (!closed) {
                String header = readLine();
                if (header == null) {
                    break;
                }
                String[] f = header.trim().split(" ");
                if ("SEQ".equals(f[0])) {
                    ChannelImpl c = channels.get(Integer.parseInt(f[1]));
                    if (c != null) {
                        c.peerWindow(Long.parseLong(f[2]), Integer.parseInt(f[3]));
                    }
                    continue;
                }
                int ch = Integer.parseInt(f[1]);
                int msgno = Integer.parseInt(f[2]);
                boolean more = "*".equals(f[3]);
                int size = Integer.parseInt(f[5]);
                int ansno = f.length > 6 ? Integer.parseInt(f[6]) : -1;
                byte[] data = readBytes(size);
                String trailer = readLine();
                if (!"END".equals(trailer)) {
                    throw new IOException("bad frame trailer: " + trailer);
                }
                ChannelImpl c = channels.get(ch);
                if (c == null) {
                    continue;
                }
                c.received(size);
                byte[] whole = c.collect(f[0], msgno, ansno, data, more);
                if (whole != null) {
                    deliver(c, f[0], msgno, ansno, whole);
                }
            }
        } catch (IOException | RuntimeException e) {
            if (!closed) {
                greetingError = greetingError == null ? String.valueOf(e) : greetingError;
            }
        } finally {
            closed = true;
            greeted.countDown();
            for (ChannelImpl c : channels.values()) {
                c.failPending();
            }
        }
    }

    private void deliver(ChannelImpl c, String type, int msgno, int ansno, byte[] payload) throws IOException {
        InputDataStream data = new InputDataStream(payload);
        if (c.number == 0 && msgno == 0 && greeted.getCount() > 0) {
            String xml = data.getString();
            if ("RPY".equals(type)) {
                Matcher m = PROFILE_URI.matcher(xml);
                synchronized (peerProfiles) {
                    while (m.find()) {
                        peerProfiles.add(m.group(1));
                    }
                }
            } else {
                greetingError = errorText(xml);
            }
            greeted.countDown();
            return;
        }
        if ("MSG".equals(type)) {
            if (c.number == 0) {
                String xml = data.getString();
                Matcher m = CLOSE_NUMBER.matcher(xml);
                if (m.find()) {
                    int n = Integer.parseInt(m.group(1));
                    c.sendFrame("RPY", msgno, payload(BEEP_XML, "<ok />\r\n"), -1);
                    if (n == 0) {
                        abort();
                    } else {
                        ChannelImpl gone = channels.remove(n);
                        if (gone != null) {
                            gone.failPending();
                        }
                    }
                } else {
                    c.sendFrame("ERR", msgno, payload(BEEP_XML,
                            "<error code='550'>this peer starts no channels</error>\r\n"), -1);
                }
            } else {
                c.sendFrame("ERR", msgno, payload(BEEP_XML, "<error code='500'>no request handler</error>\r\n"), -1);
            }
            return;
        }
        c.reply(type, msgno, ansno, data);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream(64);
        int b;
        while ((b = in.read()) >= 0) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, len, StandardCharsets.US_ASCII);
            }
            line.write(b);
        }
        return null;
    }

    private byte[] readBytes(int size) throws IOException {
        byte[] data = new byte[size];
        int off = 0;
        while (off < size) {
            int n = in.read(data, off, size - off);
            if (n < 0) {
                throw new IOException("connection closed inside a frame");
            }
            off += n;
        }
        return data;
    }

    // ------------------------------------------------------------------ channels

    private final class ChannelImpl implements Channel {

        final int number;
        final String profile;
        private int nextMsgno;
        private long sentSeqno;
        private long peerAck;
        private long peerWindowSize = WINDOW;
        private long receivedBytes;
        private final Map<Integer, ReplyListener> pending = new ConcurrentHashMap<>();
        private final Map<String, ByteArrayOutputStream> partial = new ConcurrentHashMap<>();

        ChannelImpl(int number, String profile) {
            this.number = number;
            this.profile = profile;
        }

        @Override
        public int getNumber() {
            return number;
        }

        @Override
        public String getProfile() {
            return profile;
        }

        @Override
        public Session getSession() {
            return TCPSession.this;
        }

        @Override
        public MessageStatus sendMSG(OutputDataStream stream, ReplyListener replyListener) throws BEEPException {
            if (closed) {
                throw new BEEPException("the session is closed");
            }
            int msgno;
            synchronized (this) {
                msgno = nextMsgno++;
            }
            if (replyListener != null) {
                pending.put(msgno, replyListener);
            }
            try {
                sendFrame("MSG", msgno, stream.toBytes(), -1);
            } catch (IOException e) {
                pending.remove(msgno);
                throw new BEEPException("cannot send on channel " + number, e);
            }
            return new MessageStatus(msgno);
        }

        @Override
        public void close() throws BEEPException {
            if (!channels.containsKey(number)) {
                return;
            }
            Message reply = askChannelZero("<close number='" + number + "' code='200' />\r\n");
            channels.remove(number);
            failPending();
            if (reply.getMessageType() != Message.MESSAGE_TYPE_RPY) {
                throw new BEEPException("channel close refused: " + errorText(reply.getDataStream().getString()));
            }
        }

        /** Sends a message in as many frames as the peer's window allows. */
        void sendFrame(String type, int msgno, byte[] payload, int ansno) throws IOException {
            int off = 0;
            do {
                int chunk;
                synchronized (this) {
                    long allowed;
                    while ((allowed = peerAck + peerWindowSize - sentSeqno) <= 0) {
                        if (closed) {
                            throw new IOException("session closed");
                        }
                        try {
                            wait(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            throw new IOException("interrupted while waiting for the peer's window", e);
                        }
                    }
                    chunk = (int) Math.min(allowed, payload.length - off);
                }
                boolean more = off + chunk < payload.length;
                String head = type + " " + number + " " + msgno + " " + (more ? "*" : ".") + " "
                        + (sentSeqno & 0xFFFFFFFFL) + " " + chunk + (ansno >= 0 ? " " + ansno : "") + "\r\n";
                synchronized (out) {
                    out.write(head.getBytes(StandardCharsets.US_ASCII));
                    out.write(payload, off, chunk);
                    out.write("END\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                }
                synchronized (this) {
                    sentSeqno += chunk;
                }
                off += chunk;
            } while (off < payload.length);
        }

        synchronized void peerWindow(long ackno, int window) {
            peerAck = ackno;
            peerWindowSize = window;
            notifyAll();
        }

        /** Counts received payload bytes and opens the window again (SEQ frame). */
        void received(int size) throws IOException {
            receivedBytes += size;
            String seq = "SEQ " + number + " " + (receivedBytes & 0xFFFFFFFFL) + " " + WINDOW + "\r\n";
            synchronized (out) {
                out.write(seq.getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
        }

        /** Joins the frames of one message; the whole payload when the last frame came, else null. */
        byte[] collect(String type, int msgno, int ansno, byte[] data, boolean more) {
            String key = type + " " + msgno + " " + ansno;
            ByteArrayOutputStream buf = partial.get(key);
            if (buf == null && !more) {
                return data;
            }
            if (buf == null) {
                buf = new ByteArrayOutputStream();
                partial.put(key, buf);
            }
            buf.write(data, 0, data.length);
            if (more) {
                return null;
            }
            partial.remove(key);
            return buf.toByteArray();
        }

        void reply(String type, int msgno, int ansno, InputDataStream data) {
            ReplyListener l = "ANS".equals(type) ? pending.get(msgno) : pending.remove(msgno);
            if (l == null) {
                return;
            }
            switch (type) {
                case "RPY":
                    l.receiveRPY(new Message(this, Message.MESSAGE_TYPE_RPY, msgno, -1, data));
                    break;
                case "ERR":
                    l.receiveERR(new Message(this, Message.MESSAGE_TYPE_ERR, msgno, -1, data));
                    break;
                case "ANS":
                    l.receiveANS(new Message(this, Message.MESSAGE_TYPE_ANS, msgno, ansno, data));
                    break;
                case "NUL":
                    l.receiveNUL(new Message(this, Message.MESSAGE_TYPE_NUL, msgno, -1, data));
                    break;
                default:
                    break;
            }
        }

        /** Tells each waiting listener that no reply will come (an ERR 421). */
        void failPending() {
            for (Map.Entry<Integer, ReplyListener> e : pending.entrySet()) {
                e.getValue().receiveERR(new Message(this, Message.MESSAGE_TYPE_ERR, e.getKey(), -1,
                        new InputDataStream(payload(BEEP_XML, "<error code='421'>session closed</error>\r\n"))));
            }
            pending.clear();
            synchronized (this) {
                notifyAll();
            }
        }
    }
}
