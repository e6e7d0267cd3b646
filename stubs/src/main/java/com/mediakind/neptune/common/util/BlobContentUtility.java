// Stand-in for com.mediakind.neptune.common.util.BlobContentUtility (MediaKind Neptune common library, not on any
// registry): tells a cloud (blob / http) path from a local or SFTP one.
package com.mediakind.neptune.common.util;

import java.util.Locale;

public final class BlobContentUtility {

    private BlobContentUtility() {
    }

    /** True for an http:// or https:// URL (an Azure blob or any web object); false for local, sftp://, null. */
    public static boolean isBlob(String path) {
        if (path == null) {
            return false;
        }
        String p = path.trim().toLowerCase(Locale.ROOT);
        return p.startsWith("https://") || p.startsWith("http://");
    }
}
