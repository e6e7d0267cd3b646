// Stand-in for com.mediakind.neptune.cloudstorage.client.ICloudFileFilter (MediaKind Neptune cloud-storage client,
// not on any registry): chooses the cloud objects that an operation on a folder touches.
package com.mediakind.neptune.cloudstorage.client;

public interface ICloudFileFilter {

    boolean accept(ICloudFile cloudFile);
}
