package com.sysavio.workflow.web.entities;

import com.sysavio.workflow.core.health.ComponentHealthStatus;

import java.io.Serializable;

/**
 * An object-oriented representation of {@link ComponentHealthStatus}
 *
 */
public class HealthStatusDisplay implements Serializable {

    private static final long serialVersionUID = 3923439214329442554L;

    /**
     * Resource keys take the form HealthStatus.<status>.img and HealthStatus.<status>.title.
     */
    private static final String HEALTH_STATUS_PREFIX = "HealthStatus.";
    private static final String IMAGE_KEY_SUFFIX = ".img";
    private static final String TITLE_KEY_SUFFIX = ".title";
    private String status;

    /**
     * Instantiates a new health status display.
     */
    public HealthStatusDisplay() {
    }

    /**
     * Instantiates a new health status display.
     *
     * @param healthStatus the health status
     */
    public HealthStatusDisplay(ComponentHealthStatus healthStatus) {
        setStatus(healthStatus);
    }

    /**
     * Gets the status.
     *
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Sets the status.
     *
     * @param status the new status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Sets the status.
     *
     * @param healthStatus the new status
     */
    public void setStatus(ComponentHealthStatus healthStatus) {

        // A null health status clears the stored status, so both key getters then return "".
        String statusValue = healthStatus != null ? healthStatus.toString() : null;
        setStatus(statusValue);
    }

    /**
     * Returns the key which is responsible for obtaining the display image for the component's state
     *
     * @return the status image key
     */
    public String getStatusImageKey() {

        // A status of "X" gives "HealthStatus.X.img"; with no status the key is empty.
        String key = status != null ? HEALTH_STATUS_PREFIX + status + IMAGE_KEY_SUFFIX : "";

        return key;
    }

    /**
     * Returns the key which is responsible for obtaining the hover text of the display image for the component's state
     *
     * @return the status image title key
     */
    public String getStatusImageTitleKey() {
        // Same pattern with the ".title" suffix, and empty when no status is set.
        String key = status != null ? HEALTH_STATUS_PREFIX + status + TITLE_KEY_SUFFIX : "";

        return key;
    }
}
