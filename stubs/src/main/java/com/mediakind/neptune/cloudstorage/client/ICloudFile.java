// Stand-in for com.mediakind.neptune.cloudstorage.client.ICloudFile (MediaKind Neptune cloud-storage client, not on
// any registry): one object (file) found by ICloudStorageClient.list.
package com.mediakind.neptune.cloudstorage.client;

import java.util.Map;

public interface ICloudFile {

    /** Property key of the last-modified time, milliseconds since the epoch, as a String. */
    String LAST_MODIFIED = "lastModified";
    /** Property key of the size in bytes, as a String. */
    String SIZE = "size";

    /** The object's URL, encoded (decode with ICloudStorageClient.decodeUrl). */
    String getFilePath();

    /** The last part of the object's name, decoded. */
    String getFileName();

    /** "lastModified" and "size", each a String of digits. */
    Map<String, Object> getFileProperties();
}
