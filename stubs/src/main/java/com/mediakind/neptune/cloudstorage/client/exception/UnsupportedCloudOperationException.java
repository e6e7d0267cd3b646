// Stand-in for com.mediakind.neptune.cloudstorage.client.exception.UnsupportedCloudOperationException (MediaKind
// Neptune cloud-storage client, not on any registry): thrown for an operation that the storage behind a URL can't
// do, such as deleting or writing a plain web (non-blob) URL.
package com.mediakind.neptune.cloudstorage.client.exception;

public class UnsupportedCloudOperationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnsupportedCloudOperationException(String message) {
        super(message);
    }
}
