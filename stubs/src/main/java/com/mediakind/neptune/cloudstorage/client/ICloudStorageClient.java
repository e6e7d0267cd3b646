// Stand-in for com.mediakind.neptune.cloudstorage.client.ICloudStorageClient (MediaKind Neptune cloud-storage client,
// not on any registry): file operations on cloud objects named by URL. Failures are unchecked
// (java.io.UncheckedIOException, UnsupportedCloudOperationException, IllegalArgumentException).
package com.mediakind.neptune.cloudstorage.client;

import java.io.InputStream;
import java.util.List;

public interface ICloudStorageClient {

    /** The URL with its path percent-encoded (existing %XX kept). */
    String encodeUrl(String url);

    /** The URL with its path decoded. */
    String decodeUrl(String url);

    /** True when an object (file) is at the URL. */
    boolean exists(String url);

    /** True when the URL names a folder (a prefix of objects). */
    boolean isDirectory(String url);

    /** Size in bytes of the object. */
    long getSize(String url);

    /** Last-modified time of the object, milliseconds since the epoch, as a String. */
    String getLastModifiedTime(String url);

    /** MD5 (hex) of the first {@code percent} percent of the object. */
    String getMD5Checksum(String url, int percent);

    /** The objects under a folder URL, sub-folders included (or the one object at a file URL). */
    List<ICloudFile> list(String url);

    /** The objects under a folder URL (or the one object at a file URL), filtered as the options say. */
    List<ICloudFile> list(String url, FileOperationOptions options);

    /** Opens the object for reading; the caller closes the stream. */
    InputStream download(String url);

    /** Copies the object, or the objects under a folder URL, to a local file or folder. */
    void download(String url, String localPath, FileOperationOptions options);

    /** Writes the stream's bytes to the object at the URL, replacing it. */
    void upload(String url, InputStream content, FileOperationOptions options);

    /** Uploads a local file to the URL. */
    void upload(String url, String localPath);

    /** Uploads a local file to the URL, or the files of a local folder under the folder URL. */
    void upload(String url, String localPath, FileOperationOptions options);

    /** Copies an object, or the objects under a folder, to another URL. */
    void copy(String srcUrl, String destUrl, FileOperationOptions options);

    void move(String srcUrl, String destUrl);

    void move(String srcUrl, String destUrl, FileOperationOptions options);

    /** Deletes the object, or everything under the folder URL. A URL where nothing is, is left alone. */
    void delete(String url);

    /** Deletes the object, or the objects under the folder URL that the options choose. */
    void delete(String url, FileOperationOptions options);
}
