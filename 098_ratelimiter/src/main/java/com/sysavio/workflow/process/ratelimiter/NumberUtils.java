package com.sysavio.workflow.process.ratelimiter;

public class NumberUtils {
    /**
     * get the percentage part for the total mount.
     *
     * @param mount      total mount of data
     * @param percentage The percentage part to return
     * @return The number representing the percentage part from the total mount.
     */
    public static int getPercentage(int mount, int percentage) {
        // Widened to float so that a percentage below 100 is not lost to integer division. The
        // result is truncated: 256 at 70% gives 179, and 179 at 40% gives 71.
        float percentageFloat = percentage;
        return (int) (mount * (percentageFloat / 100));
    }

    /**
     * get the percentage value of the load value
     *
     * @param load the load in range 0 - 1.0
     * @return the percentage integer value
     */
    public static int getPercentage(double load) {
        // Truncates, so a load of 0.999 gives 99, and a negative load gives a negative result.
        return (int) (load * 100);
    }

}
