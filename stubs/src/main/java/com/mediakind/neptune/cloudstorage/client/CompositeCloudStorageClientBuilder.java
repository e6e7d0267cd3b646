// Stand-in for com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClientBuilder (MediaKind Neptune
// cloud-storage client, not on any registry): makes the CompositeCloudStorageClient from the settings, each a system
// property or else an environment variable:
//   neptune.cloudstorage.root (NEPTUNE_CLOUDSTORAGE_ROOT): the folder that holds the blob tree;
//       default ${java.io.tmpdir}/neptune-cloudstorage
//   neptune.cloudstorage.blobHosts (NEPTUNE_CLOUDSTORAGE_BLOB_HOSTS): comma-separated host endings of blob URLs;
//       default .blob.core.windows.net
//   neptune.cloudstorage.accountKey (NEPTUNE_CLOUDSTORAGE_ACCOUNT_KEY): Base64 key that signs SAS tokens;
//       default a random key made once per JVM
package com.mediakind.neptune.cloudstorage.client;

import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

public class CompositeCloudStorageClientBuilder {

    public static final String ROOT_SETTING = "neptune.cloudstorage.root";
    public static final String BLOB_HOSTS_SETTING = "neptune.cloudstorage.blobHosts";
    public static final String ACCOUNT_KEY_SETTING = "neptune.cloudstorage.accountKey";

    private static final byte[] JVM_KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(JVM_KEY);
    }

    public CompositeCloudStorageClient buildClient() {
        String root = setting(ROOT_SETTING, "NEPTUNE_CLOUDSTORAGE_ROOT",
                Paths.get(System.getProperty("java.io.tmpdir"), "neptune-cloudstorage").toString());
        List<String> hosts = new ArrayList<>();
        for (String h : setting(BLOB_HOSTS_SETTING, "NEPTUNE_CLOUDSTORAGE_BLOB_HOSTS", ".blob.core.windows.net")
                .split(",")) {
            if (!h.trim().isEmpty()) {
                hosts.add(h.trim());
            }
        }
        String key = setting(ACCOUNT_KEY_SETTING, "NEPTUNE_CLOUDSTORAGE_ACCOUNT_KEY", null);
        byte[] keyBytes = key == null ? JVM_KEY : Base64.getDecoder().decode(key);
        return new CompositeCloudStorageClient(Paths.get(root), hosts, keyBytes);
    }

    private static String setting(String property, String env, String fallback) {
        String v = System.getProperty(property);
        if (v == null || v.trim().isEmpty()) {
            v = System.getenv(env);
        }
        return v == null || v.trim().isEmpty() ? fallback : v.trim();
    }
}
