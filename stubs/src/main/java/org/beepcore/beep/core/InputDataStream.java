// Stand-in for org.beepcore.beep.core.InputDataStream (beepcore-java, not on any registry): the MIME entity of a
// received message: its headers and its body.
package org.beepcore.beep.core;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class InputDataStream {

    private final Map<String, String> headers = new LinkedHashMap<>();
    private final byte[] body;

    /** Parses a payload: header lines, an empty line, the body. A payload without the empty line is all body. */
    public InputDataStream(byte[] payload) {
        int split = -1;
        for (int i = 0; i + 1 < payload.length; i++) {
            if (payload[i] == '\r' && payload[i + 1] == '\n') {
                if (i == 0 || (i >= 2 && payload[i - 2] == '\r' && payload[i - 1] == '\n')) {
                    split = i + 2;
                    break;
                }
            }
        }
        if (split < 0) {
            body = payload.clone();
            return;
        }
        String head = new String(payload, 0, split, StandardCharsets.US_ASCII);
        for (String line : head.split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
            }
        }
        body = new byte[payload.length - split];
        System.arraycopy(payload, split, body, 0, body.length);
    }

    /** A header's value (name matched without regard to case); null when absent. */
    public String getHeaderValue(String name) {
        return headers.get(name.toLowerCase(Locale.ROOT));
    }

    public String getContentType() {
        String ct = getHeaderValue("Content-Type");
        return ct == null ? "application/octet-stream" : ct;
    }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(body);
    }

    public byte[] getBytes() {
        return body.clone();
    }

    public String getString() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
