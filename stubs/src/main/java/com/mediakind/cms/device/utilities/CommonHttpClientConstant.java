// Stand-in for com.mediakind.cms.device.utilities.CommonHttpClientConstant (MediaKind device-adaptor library, not on
// any registry): default retry settings of the device adaptors' HTTP clients.
package com.mediakind.cms.device.utilities;

public final class CommonHttpClientConstant {

    /** Retries after the first attempt. */
    public static final int DEFAULT_RETRY_MAX = 3;
    /** Pause before each retry, in seconds. */
    public static final int DEFAULT_RETRY_INTERVAL_SECONDS = 5;

    private CommonHttpClientConstant() {
    }
}
