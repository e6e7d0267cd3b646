package com.sysavio.workflow.process.ratelimiter;

/**
 * the interface to access the operating system information(e.g. cpu utilization rate).
 *
 */
public interface IOperatingSystemInfo {

    /**
     * get the system CPU usage rate
     *
     * @return The percentage value represent the rate.
     */
    int getSystemCpuLoad();

    /**
     * close the instance to release the resource.
     */
    void close();

}
