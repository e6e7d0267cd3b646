// Stand-in for com.mediakind.neptune.common.util.MD5Utils (MediaKind Neptune common library, not on any registry):
// the MD5 digest of a stream, or of its first part.
package com.mediakind.neptune.common.util;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5Utils {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private MD5Utils() {
    }

    /**
     * MD5 of the first {@code percent} percent of a stream of {@code size} bytes, as 32 lower-case hex digits.
     * For example, size 1000 and percent 10 hashes bytes 0 to 99; percent 100 (or more) hashes the whole stream.
     *
     * @throws IllegalArgumentException when percent is not between 1 and 100, or size is negative
     */
    public static String md5(InputStream in, long size, int percent) throws IOException {
        if (percent < 1 || percent > 100) {
            throw new IllegalArgumentException("percent must be between 1 and 100: " + percent);
        }
        if (size < 0) {
            throw new IllegalArgumentException("size must not be negative: " + size);
        }
        long limit = percent == 100 ? Long.MAX_VALUE : size * percent / 100;
        MessageDigest md = newDigest();
        byte[] buf = new byte[64 * 1024];
        long remaining = limit;
        while (remaining > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, remaining));
            if (n < 0) {
                break;
            }
            md.update(buf, 0, n);
            remaining -= n;
        }
        return toHex(md.digest());
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }

    private static String toHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
