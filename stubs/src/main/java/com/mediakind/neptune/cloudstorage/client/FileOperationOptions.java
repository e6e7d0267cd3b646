// Stand-in for com.mediakind.neptune.cloudstorage.client.FileOperationOptions (MediaKind Neptune cloud-storage
// client, not on any registry): how an operation on a folder walks it: into sub-folders or not, and which cloud
// objects (cloudFileFilter) or local files (localFileFilter, for uploads) it takes. A null filter takes all.
package com.mediakind.neptune.cloudstorage.client;

import java.io.FileFilter;

public class FileOperationOptions {

    private boolean includeSubFolder = true;
    private ICloudFileFilter cloudFileFilter;
    private FileFilter localFileFilter;

    public boolean isIncludeSubFolder() {
        return includeSubFolder;
    }

    public void setIncludeSubFolder(boolean includeSubFolder) {
        this.includeSubFolder = includeSubFolder;
    }

    public ICloudFileFilter getCloudFileFilter() {
        return cloudFileFilter;
    }

    public void setCloudFileFilter(ICloudFileFilter cloudFileFilter) {
        this.cloudFileFilter = cloudFileFilter;
    }

    public FileFilter getLocalFileFilter() {
        return localFileFilter;
    }

    public void setLocalFileFilter(FileFilter localFileFilter) {
        this.localFileFilter = localFileFilter;
    }
}
