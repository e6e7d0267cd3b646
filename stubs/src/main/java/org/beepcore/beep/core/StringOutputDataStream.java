// Stand-in for org.beepcore.beep.core.StringOutputDataStream (beepcore-java, not on any registry): an
// OutputDataStream with a text body (UTF-8).
package org.beepcore.beep.core;

import java.nio.charset.StandardCharsets;

public class StringOutputDataStream extends OutputDataStream {

    public StringOutputDataStream(String data) {
        this("application/octet-stream", data);
    }

    public StringOutputDataStream(String contentType, String data) {
        super(contentType, data.getBytes(StandardCharsets.UTF_8));
    }
}
