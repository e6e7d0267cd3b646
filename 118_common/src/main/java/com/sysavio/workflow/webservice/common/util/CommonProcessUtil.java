/*
 * Builds and matches the "$N", "$N-i" and "$N-o" argument placeholders that CommonProcessService
 * resolves, and encodes blob URLs through one shared resolver.
 */
package com.sysavio.workflow.webservice.common.util;

import com.mediakind.neptune.cloudstorage.client.azure.AzureBlobPathResolver;

import java.util.regex.Pattern;

public final class CommonProcessUtil {

    private CommonProcessUtil(){

    }

    private static final AzureBlobPathResolver RESOLVER = new AzureBlobPathResolver();

    /**
     * argIndex holds the digits. The suffix may repeat and fileType keeps the last one, so "$3-i"
     * gives argIndex 3 and fileType i.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\$(?<argIndex>\\d+)(?<isIO>-(?<fileType>[io]))*");

    public static String constructNormalPlaceholder(int index) {
        return new StringBuilder("$").append(index).toString();
    }

    public static String constructInputPlaceholder(int index) {
        return new StringBuilder("$").append(index).append("-i").toString();
    }

    public static String constructOutputPlaceholder(int index) {
        return new StringBuilder("$").append(index).append("-o").toString();
    }


    public static String encodeBlobUrl(String url) {
        return RESOLVER.resolve(url).getRawPath();
    }
}
