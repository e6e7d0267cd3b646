/*
 * Holds response statistics for one request id: a name, a request count and a moving average.
 */
package com.sysavio.workflow.web.metrics;

public class ResponseStats {
    private String id;
    private String name;
    private Long requests;
    private Long movingAverage;
    private Long min;
    private Long max;

    /**
     * Arguments are boxed Longs and are stored as given, so null is accepted; with no setters, the
     * values stay fixed after construction.
     */
    public ResponseStats(String id, String name, Long requests, Long movingAverage) {
        this.id = id;
        this.name = name;
        this.requests = requests;
        this.movingAverage = movingAverage;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Long getRequests() {
        return requests;
    }

    public Long getMovingAverage() {
        return movingAverage;
    }

    public Long getMin() {
        return min;
    }

    public Long getMax() {
        return max;
    }
}
