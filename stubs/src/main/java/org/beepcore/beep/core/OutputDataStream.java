// Stand-in for org.beepcore.beep.core.OutputDataStream (beepcore-java, not on any registry): the MIME entity of a
// message to send: its headers and its body bytes.
package org.beepcore.beep.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutputDataStream {

    private final Map<String, String> headers = new LinkedHashMap<>();
    private final byte[] body;

    public OutputDataStream(String contentType, byte[] body) {
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        this.body = body.clone();
    }

    public void setHeaderValue(String name, String value) {
        headers.put(name, value);
    }

    /** The headers, an empty line, then the body: what goes into the frames. */
    public byte[] toBytes() {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 64);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> h : headers.entrySet()) {
            sb.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
        }
        sb.append("\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
