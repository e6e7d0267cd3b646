// Stand-in for com.mediakind.neptune.common.http.SSLMode (MediaKind Neptune common library, not on any registry):
// how CommonHttpClient checks the server's certificate on https.
package com.mediakind.neptune.common.http;

public enum SSLMode {
    /** Checks the server certificate and host name against the JVM's trust store. */
    CERT,
    /** Accepts any certificate and host name (self-signed device and test servers). */
    ACCEPT_ALL
}
