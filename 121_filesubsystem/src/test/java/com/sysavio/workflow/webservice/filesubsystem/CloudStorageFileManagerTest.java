/*
 * Builds a CloudStorageFileManager on a CompositeCloudStorageClient rooted in a temporary folder.
 * It creates three blobs under one container folder, then lists that folder's folders to check how
 * child folders are counted.
 */
package com.sysavio.workflow.webservice.filesubsystem;

import static org.junit.Assert.assertEquals;

import com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClient;
import com.sysavio.workflow.sanmanager.dto.AbstractSANFile;
import com.sysavio.workflow.sanmanager.dto.SANFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Listings of blob folders through the cloud storage client, kept in a local blob tree.
 */
public class CloudStorageFileManagerTest {

    private static final String IN = "https://media.blob.core.windows.net/c/in";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void aFolderListingCountsTheChildFoldersOfEachFolder() throws Exception {
        CloudStorageFileManager manager = new CloudStorageFileManager(new CompositeCloudStorageClient(tmp.getRoot().toPath(),
                Collections.singletonList(".blob.core.windows.net"), new byte[32]));
        manager.createFile(IN + "/x/y/a.mp4", "a");
        manager.createFile(IN + "/x/z/w/b.mp4", "b");
        manager.createFile(IN + "/x/c.mp4", "c");

        // Only x comes back as a folder of IN; its count is 2, for y and z, while w (a grandchild)
        // and c.mp4 (a file) are not counted.
        List<AbstractSANFile> folders = new ArrayList<>(manager.getFileList(IN, ListFileType.FOLDER, null, false, false));

        assertEquals(1, folders.size());
        assertEquals("x", folders.get(0).getName());
        assertEquals(2, ((SANFolder) folders.get(0)).getChildFolderCount());
    }
}
