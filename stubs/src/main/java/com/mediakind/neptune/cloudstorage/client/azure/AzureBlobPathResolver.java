// Stand-in for com.mediakind.neptune.cloudstorage.client.azure.AzureBlobPathResolver (MediaKind Neptune cloud-storage
// client, not on any registry): turns a blob URL as people write it (spaces, non-ASCII letters) into a URI with an
// encoded path. A bare path ("/container/dir/a.mp4") is taken as a blob of the default storage account (setting
// neptune.cloudstorage.defaultAccount, environment NEPTUNE_CLOUDSTORAGE_DEFAULT_ACCOUNT; "devstoreaccount1").
package com.mediakind.neptune.cloudstorage.client.azure;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class AzureBlobPathResolver {

    public static final String DEFAULT_ACCOUNT_SETTING = "neptune.cloudstorage.defaultAccount";
    private static final String BLOB_HOST_SUFFIX = ".blob.core.windows.net";
    private static final String KEEP = "-._~!$&'()*+,;=:@/";

    /**
     * @param url an http(s) URL or a bare path; its path may be encoded already (an existing %XX stays as it is)
     * @return the URI, whose getRawPath() is the encoded path
     * @throws IllegalArgumentException when the text can't be made a URI
     */
    public URI resolve(String url) {
        String text = url.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        String prefix;
        String rest;
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            int pathStart = text.indexOf('/', text.indexOf("//") + 2);
            prefix = pathStart < 0 ? text : text.substring(0, pathStart);
            rest = pathStart < 0 ? "" : text.substring(pathStart);
        } else {
            prefix = "https://" + defaultAccount() + BLOB_HOST_SUFFIX;
            rest = text.startsWith("/") ? text : "/" + text;
        }
        String query = null;
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        String encoded = prefix + encodePath(rest) + (query == null ? "" : "?" + query);
        try {
            return new URI(encoded);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("not a blob URL: " + url, e);
        }
    }

    /** Percent-encodes (UTF-8) every character of a path that a URI path can't hold; keeps existing %XX. */
    public static String encodePath(String path) {
        StringBuilder sb = new StringBuilder(path.length() + 16);
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            boolean keep = (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || (b < 0x80 && KEEP.indexOf(b) >= 0);
            if (b == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                keep = true;
            }
            if (keep) {
                sb.append((char) b);
            } else {
                sb.append('%').append(Character.toUpperCase(Character.forDigit(b >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
            }
        }
        return sb.toString();
    }

    /** Decodes %XX sequences (UTF-8); a '+' stays a '+'. */
    public static String decodePath(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(path.length());
        byte[] bytes = path.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == '%' && i + 2 < bytes.length && isHex(bytes[i + 1]) && isHex(bytes[i + 2])) {
                out.write(Character.digit(bytes[i + 1], 16) << 4 | Character.digit(bytes[i + 2], 16));
                i += 2;
            } else {
                out.write(bytes[i]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(byte b) {
        return Character.digit(b, 16) >= 0;
    }

    private static String defaultAccount() {
        String v = System.getProperty(DEFAULT_ACCOUNT_SETTING);
        if (v == null || v.trim().isEmpty()) {
            v = System.getenv("NEPTUNE_CLOUDSTORAGE_DEFAULT_ACCOUNT");
        }
        return v == null || v.trim().isEmpty() ? "devstoreaccount1" : v.trim();
    }
}
