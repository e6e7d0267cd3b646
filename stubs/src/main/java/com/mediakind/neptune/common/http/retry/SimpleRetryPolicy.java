// Stand-in for com.mediakind.neptune.common.http.retry.SimpleRetryPolicy (MediaKind Neptune common library, not on
// any registry): a fixed number of retries with a fixed pause, used by CommonHttpClient when a request can't reach
// the server or the server answers 5xx or 429.
package com.mediakind.neptune.common.http.retry;

public class SimpleRetryPolicy {

    private final int maxRetries;
    private final long intervalMillis;

    /**
     * @param maxRetries     retries after the first attempt (0: no retry)
     * @param intervalMillis pause before each retry, in milliseconds
     */
    public SimpleRetryPolicy(int maxRetries, long intervalMillis) {
        if (maxRetries < 0 || intervalMillis < 0) {
            throw new IllegalArgumentException("maxRetries and intervalMillis must not be negative");
        }
        this.maxRetries = maxRetries;
        this.intervalMillis = intervalMillis;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public long getIntervalMillis() {
        return intervalMillis;
    }

    /** Whether attempt number {@code attempt} (1 for the first) may be followed by another. */
    public boolean canRetry(int attempt) {
        return attempt <= maxRetries;
    }

    /** Whether an answer with this status is worth retrying. */
    public boolean isRetryableStatus(int statusCode) {
        return statusCode >= 500 || statusCode == 429;
    }

    /** Sleeps the interval; false when the thread was interrupted (it stays interrupted). */
    public boolean backOff() {
        try {
            Thread.sleep(intervalMillis);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
