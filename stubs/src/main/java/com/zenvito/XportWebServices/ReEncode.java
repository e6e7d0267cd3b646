// Stand-in for com.zenvito.XportWebServices.ReEncode (the Xport re-encoding tools, a host program not on any
// registry): a re-encode job of one recording. Nothing is transcoded here: the source file is copied to the
// destination on a worker thread, with the percentage copied as progress. With a reply URL, the final status is
// POSTed there as a form (xportID, percentComplete, complete, errorMessage).
package com.zenvito.XportWebServices;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.log4j.Logger;

public class ReEncode {

    private static final Logger LOGGER = Logger.getLogger(ReEncode.class);

    private volatile String xportID = "";
    private volatile int percentComplete;
    private volatile String errorMessage = "";
    private volatile boolean complete = true;

    public ReEncode() {
    }

    /** Starts the re-encode of {@code source} to {@code dest}; returns the recording's id. */
    public String reEncode(String xportID, String source, String dest) {
        return reEncode(xportID, null, source, dest);
    }

    /** As {@link #reEncode(String, String, String)}, and POSTs the final status to {@code replyURL}. */
    public synchronized String reEncode(String xportID, String replyURL, String source, String dest) {
        if (!complete) {
            throw new IllegalStateException("re-encode of " + this.xportID + " is still running");
        }
        this.xportID = xportID;
        this.percentComplete = 0;
        this.errorMessage = "";
        this.complete = false;
        Thread worker = new Thread(() -> run(replyURL, source, dest), "ReEncode-" + xportID);
        worker.setDaemon(true);
        worker.start();
        return xportID;
    }

    private void run(String replyURL, String source, String dest) {
        try {
            copy(Paths.get(source), Paths.get(dest));
            percentComplete = 100;
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Re-encode of " + xportID + " failed", e);
            errorMessage = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            complete = true;
        }
        if (replyURL != null && !replyURL.trim().isEmpty()) {
            postStatus(replyURL.trim());
        }
    }

    private void copy(Path source, Path dest) throws IOException {
        if (!Files.isRegularFile(source)) {
            throw new IOException("source file not found: " + source);
        }
        long size = Files.size(source);
        Path parent = dest.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path part = Paths.get(dest.toString() + ".part");
        byte[] buffer = new byte[64 * 1024];
        long done = 0;
        try (InputStream in = Files.newInputStream(source); OutputStream out = Files.newOutputStream(part)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                done += n;
                percentComplete = size == 0 ? 99 : (int) Math.min(99, done * 100 / size);
            }
        }
        Files.move(part, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    private void postStatus(String replyURL) {
        try {
            String form = "xportID=" + enc(xportID) + "&percentComplete=" + percentComplete + "&complete=" + complete
                    + "&errorMessage=" + enc(errorMessage);
            HttpURLConnection c = (HttpURLConnection) new URL(replyURL).openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setConnectTimeout(30000);
            c.setReadTimeout(30000);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            LOGGER.info("Status of " + xportID + " posted to " + replyURL + ": HTTP " + c.getResponseCode());
            c.disconnect();
        } catch (IOException e) {
            LOGGER.warn("Failed to post the status of " + xportID + " to " + replyURL, e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPercentComplete() {
        return percentComplete;
    }

    public String getXportID() {
        return xportID;
    }

    /** The error of the last re-encode; "" when there is none. */
    public String getErrorMessage() {
        return errorMessage;
    }

    public boolean isComplete() {
        return complete;
    }
}
