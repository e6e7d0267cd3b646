// Stand-in for com.mediakind.neptune.common.http.util.HttpMethod (MediaKind Neptune common library, not on any
// registry): the request methods that CommonHttpClient sends.
package com.mediakind.neptune.common.http.util;

public enum HttpMethod {
    GET, POST, PUT, DELETE, HEAD, PATCH
}
