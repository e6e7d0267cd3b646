// Stand-in for com.mediakind.cms.device.cache.credential.CredentialsManager (MediaKind device-adaptor library, not on
// any registry): the secrets of device resources (tokens, passwords), looked up by resource name and key. The real
// one reads a secret store; this one reads, in order:
//   1. the system property RESOURCE + KEY (e.g. "prepack-mkio.token");
//   2. the environment variable of the same name upper-cased, other characters made '_' (PREPACK_MKIO_TOKEN);
//   3. the properties file named by the setting cms.device.credentials.file (environment CMS_DEVICE_CREDENTIALS_FILE;
//      default ${user.home}/.neptune/device-credentials.properties), key RESOURCE + KEY; the file is read again when
//      it changes.
package com.mediakind.cms.device.cache.credential;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.Properties;

public final class CredentialsManager {

    public static final String FILE_SETTING = "cms.device.credentials.file";

    private static Path cachedFile;
    private static long cachedStamp = Long.MIN_VALUE;
    private static Properties cached = new Properties();

    private CredentialsManager() {
    }

    /**
     * @param resourceName the device resource, e.g. "prepack-mkio"
     * @param key          the secret's key, e.g. ".token"
     * @return the secret
     * @throws IllegalStateException when no source holds it
     */
    public static String getCredentialValue(String resourceName, String key) {
        String name = resourceName + key;
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getenv(name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_"));
        }
        if (v == null) {
            v = fileCredentials().getProperty(name);
        }
        if (v == null) {
            throw new IllegalStateException("no credential '" + name + "' (system property, environment variable or "
                    + credentialsFile() + ")");
        }
        return v;
    }

    private static Path credentialsFile() {
        String f = System.getProperty(FILE_SETTING);
        if (f == null || f.trim().isEmpty()) {
            f = System.getenv("CMS_DEVICE_CREDENTIALS_FILE");
        }
        if (f == null || f.trim().isEmpty()) {
            return Paths.get(System.getProperty("user.home"), ".neptune", "device-credentials.properties");
        }
        return Paths.get(f.trim());
    }

    private static synchronized Properties fileCredentials() {
        Path file = credentialsFile();
        try {
            long stamp = Files.isRegularFile(file) ? Files.getLastModifiedTime(file).toMillis() : -1;
            if (!file.equals(cachedFile) || stamp != cachedStamp) {
                Properties p = new Properties();
                if (stamp >= 0) {
                    try (InputStream in = Files.newInputStream(file)) {
                        p.load(in);
                    }
                }
                cached = p;
                cachedFile = file;
                cachedStamp = stamp;
            }
            return cached;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + file, e);
        }
    }
}
