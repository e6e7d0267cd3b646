// Stand-in for com.mediakind.neptune.cloudstorage.client.CompositeCloudStorageClient (MediaKind Neptune cloud-storage
// client, not on any registry). The real client sends blob URLs to Azure Blob Storage and reads other web URLs over
// HTTP. Here every operation on a blob URL is done for real on a local folder tree (the setting
// neptune.cloudstorage.root, see CompositeCloudStorageClientBuilder): https://ACCOUNT.blob.core.windows.net/CONTAINER/a/b
// is the file ROOT/ACCOUNT/CONTAINER/a/b. As in blob storage, folders exist only while they hold objects: a delete
// removes the folders it leaves empty (never a container). Plain web URLs (other hosts) are read over HTTP (HEAD,
// GET); writing or deleting them raises UnsupportedCloudOperationException. SAS tokens are signed with HMAC-SHA256
// over the Azure service-SAS fields, with the account key from the settings.
package com.mediakind.neptune.cloudstorage.client;

import com.mediakind.neptune.cloudstorage.client.azure.AzureBlobPathResolver;
import com.mediakind.neptune.cloudstorage.client.azure.model.AzureBlobTokenProperties;
import com.mediakind.neptune.cloudstorage.client.exception.UnsupportedCloudOperationException;
import com.mediakind.neptune.common.util.MD5Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Each public call resolves the URL first, then isBlobUrl sends it either to the local tree or to
 * HTTP. toLocal maps a blob URL to ROOT/ACCOUNT/path and refuses paths that normalize outside the
 * account folder, and localFor refuses web URLs for writes. Blob copies, moves, deletes and
 * downloads to a path act on the sorted files from chosen, which applies the subfolder option and
 * the cloud-file filter. A move deletes each source after copying it, then prunes the folders it
 * empties, up to the container. Stream uploads go through a .upload…tmp file that is moved into
 * place atomically, and files skips such names.
 */
public class CompositeCloudStorageClient implements ICloudStorageClient {

    private static final Logger LOGGER = Logger.getLogger(CompositeCloudStorageClient.class);
    private static final String SAS_VERSION = "2021-08-06";
    private static final int HTTP_TIMEOUT_MILLIS = 30 * 1000;

    private final Path root;
    private final List<String> blobHostSuffixes;
    private final byte[] accountKey;
    private final AzureBlobPathResolver resolver = new AzureBlobPathResolver();

    /**
     * @param root             the folder that holds the blob tree
     * @param blobHostSuffixes host name endings of blob URLs (".blob.core.windows.net"); other hosts are plain web
     * @param accountKey       the key that signs SAS tokens
     */
    public CompositeCloudStorageClient(Path root, List<String> blobHostSuffixes, byte[] accountKey) {
        this.root = root.toAbsolutePath().normalize();
        this.blobHostSuffixes = new ArrayList<>(blobHostSuffixes);
        this.accountKey = accountKey.clone();
    }

    public Path getRoot() {
        return root;
    }

    // ---------------------------------------------------------------- names

    @Override
    public String encodeUrl(String url) {
        return resolver.resolve(url).toString();
    }

    @Override
    public String decodeUrl(String url) {
        URI uri = resolver.resolve(url);
        String s = uri.toString();
        String rawPath = uri.getRawPath() == null ? "" : uri.getRawPath();
        int at = s.indexOf(rawPath, s.indexOf("//") + 2);
        String prefix = rawPath.isEmpty() || at < 0 ? s : s.substring(0, at);
        String query = uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
        return prefix + AzureBlobPathResolver.decodePath(rawPath) + query;
    }

    /** True when the URL is a blob of the local tree, false for a plain web URL. */
    private boolean isBlobUrl(URI uri) {
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        for (String suffix : blobHostSuffixes) {
            if (host.endsWith(suffix.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /** The local file or folder of a blob URL. */
    private Path toLocal(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        int dot = host.indexOf('.');
        String account = dot > 0 ? host.substring(0, dot) : host;
        String path = AzureBlobPathResolver.decodePath(uri.getRawPath() == null ? "" : uri.getRawPath());
        Path accountDir = root.resolve(account);
        Path p = accountDir;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                p = p.resolve(part);
            }
        }
        p = p.normalize();
        if (!p.startsWith(accountDir)) {
            throw new IllegalArgumentException("path leaves the storage account: " + uri);
        }
        return p;
    }

    /** The blob URL of a local path under the tree, encoded. */
    private String toUrl(URI base, Path baseLocal, Path file) {
        String baseText = base.toString();
        int q = baseText.indexOf('?');
        if (q >= 0) {
            baseText = baseText.substring(0, q);
        }
        if (file.equals(baseLocal)) {
            return baseText;
        }
        StringBuilder sb = new StringBuilder(baseText.endsWith("/") ? baseText.substring(0, baseText.length() - 1)
                : baseText);
        for (Path part : baseLocal.relativize(file)) {
            sb.append('/').append(AzureBlobPathResolver.encodePath(part.toString()).replace("/", "%2F"));
        }
        return sb.toString();
    }

    private Path localFor(String url) {
        URI uri = resolver.resolve(url);
        if (!isBlobUrl(uri)) {
            throw new UnsupportedCloudOperationException("not a blob URL, read-only: " + url);
        }
        return toLocal(uri);
    }

    /** A container folder (ROOT/ACCOUNT/CONTAINER) or above: never removed when emptied. */
    private boolean isContainerOrAbove(Path p) {
        return root.relativize(p).getNameCount() <= 2;
    }

    // ---------------------------------------------------------------- reads

    @Override
    public boolean exists(String url) {
        URI uri = resolver.resolve(url);
        if (isBlobUrl(uri)) {
            return Files.isRegularFile(toLocal(uri));
        }
        try {
            HttpURLConnection c = open(uri, "HEAD");
            try {
                return c.getResponseCode() / 100 == 2;
            } finally {
                c.disconnect();
            }
        } catch (IOException e) {
            LOGGER.debug("HEAD " + uri + " failed: " + e);
            return false;
        }
    }

    @Override
    public boolean isDirectory(String url) {
        URI uri = resolver.resolve(url);
        return isBlobUrl(uri) && Files.isDirectory(toLocal(uri));
    }

    @Override
    public long getSize(String url) {
        URI uri = resolver.resolve(url);
        if (isBlobUrl(uri)) {
            try {
                return Files.size(existingFile(uri));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return head(uri).getContentLengthLong();
    }

    @Override
    public String getLastModifiedTime(String url) {
        URI uri = resolver.resolve(url);
        if (isBlobUrl(uri)) {
            try {
                return String.valueOf(Files.getLastModifiedTime(existingFile(uri)).toMillis());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return String.valueOf(head(uri).getLastModified());
    }

    @Override
    public String getMD5Checksum(String url, int percent) {
        long size = getSize(url);
        try (InputStream in = download(url)) {
            return MD5Utils.md5(in, size, percent);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<ICloudFile> list(String url) {
        return list(url, new FileOperationOptions());
    }

    @Override
    public List<ICloudFile> list(String url, FileOperationOptions options) {
        URI uri = resolver.resolve(url);
        if (!isBlobUrl(uri)) {
            throw new UnsupportedCloudOperationException("a plain web URL can't be listed: " + url);
        }
        FileOperationOptions opts = options == null ? new FileOperationOptions() : options;
        Path base = toLocal(uri);
        List<ICloudFile> result = new ArrayList<>();
        for (Path file : files(base, opts.isIncludeSubFolder())) {
            ICloudFile cf = cloudFile(toUrl(uri, base, file), file);
            if (opts.getCloudFileFilter() == null || opts.getCloudFileFilter().accept(cf)) {
                result.add(cf);
            }
        }
        return result;
    }

    @Override
    public InputStream download(String url) {
        URI uri = resolver.resolve(url);
        try {
            if (isBlobUrl(uri)) {
                return Files.newInputStream(existingFile(uri));
            }
            HttpURLConnection c = open(uri, "GET");
            if (c.getResponseCode() / 100 != 2) {
                int code = c.getResponseCode();
                c.disconnect();
                throw new FileNotFoundException("GET " + uri + " answered " + code);
            }
            return c.getInputStream();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void download(String url, String localPath, FileOperationOptions options) {
        URI uri = resolver.resolve(url);
        Path dest = Paths.get(localPath);
        try {
            if (!isBlobUrl(uri)) {
                try (InputStream in = download(url)) {
                    createParent(dest);
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
                return;
            }
            Path src = toLocal(uri);
            for (Path file : chosen(uri, src, options)) {
                Path target = src.equals(file) ? dest : resolveUnder(dest, src.relativize(file));
                createParent(target);
                Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- writes

    @Override
    public void upload(String url, InputStream content, FileOperationOptions options) {
        Path target = localFor(url);
        try {
            if (Files.isDirectory(target)) {
                throw new IOException("a folder is at " + url);
            }
            createParent(target);
            Path tmp = Files.createTempFile(target.getParent(), ".upload", ".tmp");
            try {
                Files.copy(content, tmp, StandardCopyOption.REPLACE_EXISTING);
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } finally {
                Files.deleteIfExists(tmp);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void upload(String url, String localPath) {
        upload(url, localPath, new FileOperationOptions());
    }

    @Override
    public void upload(String url, String localPath, FileOperationOptions options) {
        Path target = localFor(url);
        Path src = Paths.get(localPath);
        FileOperationOptions opts = options == null ? new FileOperationOptions() : options;
        try {
            if (Files.isRegularFile(src)) {
                writeCopy(src, target);
                return;
            }
            if (!Files.isDirectory(src)) {
                throw new FileNotFoundException(localPath);
            }
            FileFilter filter = opts.getLocalFileFilter();
            for (Path file : files(src, opts.isIncludeSubFolder())) {
                if (filter == null || filter.accept(file.toFile())) {
                    writeCopy(file, resolveUnder(target, src.relativize(file)));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void copy(String srcUrl, String destUrl, FileOperationOptions options) {
        transfer(srcUrl, destUrl, options, false);
    }

    @Override
    public void move(String srcUrl, String destUrl) {
        transfer(srcUrl, destUrl, new FileOperationOptions(), true);
    }

    @Override
    public void move(String srcUrl, String destUrl, FileOperationOptions options) {
        transfer(srcUrl, destUrl, options, true);
    }

    private void transfer(String srcUrl, String destUrl, FileOperationOptions options, boolean deleteSource) {
        URI srcUri = resolver.resolve(srcUrl);
        if (!isBlobUrl(srcUri)) {
            if (deleteSource) {
                throw new UnsupportedCloudOperationException("a plain web URL can't be moved: " + srcUrl);
            }
            try (InputStream in = download(srcUrl)) {
                upload(destUrl, in, options);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return;
        }
        Path src = toLocal(srcUri);
        Path dest = localFor(destUrl);
        if (dest.startsWith(src) && !dest.equals(src) && Files.isDirectory(src)) {
            throw new IllegalArgumentException("can't copy a folder into itself: " + srcUrl + " -> " + destUrl);
        }
        try {
            for (Path file : chosen(srcUri, src, options)) {
                Path target = src.equals(file) ? dest : resolveUnder(dest, src.relativize(file));
                if (target.equals(file)) {
                    continue;
                }
                writeCopy(file, target);
                if (deleteSource) {
                    Files.delete(file);
                    pruneEmptyParents(file.getParent());
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void delete(String url) {
        delete(url, new FileOperationOptions());
    }

    @Override
    public void delete(String url, FileOperationOptions options) {
        URI uri = resolver.resolve(url);
        if (!isBlobUrl(uri)) {
            throw new UnsupportedCloudOperationException("a plain web URL can't be deleted: " + url);
        }
        Path target = toLocal(uri);
        if (!Files.exists(target)) {
            LOGGER.debug("nothing to delete at " + url);
            return;
        }
        try {
            for (Path file : chosen(uri, target, options)) {
                Files.delete(file);
            }
            if (Files.isDirectory(target)) {
                pruneEmptyFolders(target);
            }
            pruneEmptyParents(Files.isDirectory(target) ? target : target.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---------------------------------------------------------------- SAS

    /** A read SAS token valid for one hour, as a query string to append to the URL. */
    public String generateSASToken(String url) {
        return generateSASToken(url, new AzureBlobTokenProperties());
    }

    /** A SAS token with the permissions and life time given, as a query string to append to the URL. */
    public String generateSASToken(String url, AzureBlobTokenProperties properties) {
        URI uri = resolver.resolve(url);
        Instant start = Instant.now().truncatedTo(ChronoUnit.SECONDS).minus(5, ChronoUnit.MINUTES);
        Instant expiry = start.plus(5L + properties.getExpiryMinutes(), ChronoUnit.MINUTES);
        String permissions = properties.getPermissions() == null ? "r" : properties.getPermissions();
        String host = uri.getHost() == null ? "" : uri.getHost();
        String account = host.contains(".") ? host.substring(0, host.indexOf('.')) : host;
        String resource = "/blob/" + account + AzureBlobPathResolver.decodePath(uri.getRawPath());
        String stringToSign = String.join("\n", permissions, start.toString(), expiry.toString(), resource, "", "",
                "https", SAS_VERSION, "b", "", "", "", "", "", "", "");
        String signature;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(accountKey, "HmacSHA256"));
            signature = Base64.getEncoder().encodeToString(mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("cannot sign the SAS token", e);
        }
        return "sv=" + SAS_VERSION + "&st=" + enc(start.toString()) + "&se=" + enc(expiry.toString())
                + "&sr=b&sp=" + enc(permissions) + "&spr=https&sig=" + enc(signature);
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- helpers

    private Path existingFile(URI uri) throws FileNotFoundException {
        Path p = toLocal(uri);
        if (!Files.isRegularFile(p)) {
            throw new FileNotFoundException("no blob at " + uri);
        }
        return p;
    }

    /** The files (objects) that an operation on {@code base} touches: the file itself, or those under the folder. */
    private List<Path> chosen(URI uri, Path base, FileOperationOptions options) throws IOException {
        FileOperationOptions opts = options == null ? new FileOperationOptions() : options;
        if (!Files.exists(base)) {
            throw new FileNotFoundException("nothing at " + uri);
        }
        List<Path> result = new ArrayList<>();
        for (Path file : files(base, opts.isIncludeSubFolder())) {
            if (opts.getCloudFileFilter() == null
                    || opts.getCloudFileFilter().accept(cloudFile(toUrl(uri, base, file), file))) {
                result.add(file);
            }
        }
        return result;
    }

    /** The regular files at or under {@code base}, sorted; only its direct files when not recursive. */
    private static List<Path> files(Path base, boolean recursive) {
        if (Files.isRegularFile(base)) {
            return Collections.singletonList(base);
        }
        if (!Files.isDirectory(base)) {
            return Collections.emptyList();
        }
        try (Stream<Path> s = recursive ? Files.walk(base) : Files.list(base)) {
            return s.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().endsWith(".tmp")
                    || !p.getFileName().toString().startsWith(".upload")).sorted().collect(Collectors.toList());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ICloudFile cloudFile(String url, Path file) {
        Map<String, Object> props = new HashMap<>();
        try {
            props.put(ICloudFile.LAST_MODIFIED, String.valueOf(Files.getLastModifiedTime(file).toMillis()));
            props.put(ICloudFile.SIZE, String.valueOf(Files.size(file)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        String name = file.getFileName().toString();
        Map<String, Object> view = Collections.unmodifiableMap(props);
        return new ICloudFile() {
            @Override
            public String getFilePath() {
                return url;
            }

            @Override
            public String getFileName() {
                return name;
            }

            @Override
            public Map<String, Object> getFileProperties() {
                return view;
            }

            @Override
            public String toString() {
                return url;
            }
        };
    }

    private static Path resolveUnder(Path base, Path relative) {
        Path p = base;
        for (Path part : relative) {
            p = p.resolve(part.toString());
        }
        return p;
    }

    private static void createParent(Path target) throws IOException {
        Path parent = target.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
    }

    private static void writeCopy(Path src, Path target) throws IOException {
        if (Files.isDirectory(target)) {
            throw new IOException("a folder is at " + target);
        }
        createParent(target);
        Files.copy(src, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Removes the empty folders under {@code dir} and {@code dir} itself when emptied. */
    private void pruneEmptyFolders(Path dir) throws IOException {
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            for (Path child : ds) {
                if (Files.isDirectory(child, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    pruneEmptyFolders(child);
                }
            }
        }
        removeIfEmpty(dir);
    }

    /** Removes {@code dir} and its parents while they are empty, stopping at a container. */
    private void pruneEmptyParents(Path dir) throws IOException {
        Path p = dir;
        while (p != null && p.startsWith(root) && !isContainerOrAbove(p) && removeIfEmpty(p)) {
            p = p.getParent();
        }
    }

    private boolean removeIfEmpty(Path dir) throws IOException {
        if (isContainerOrAbove(dir) || !Files.isDirectory(dir)) {
            return false;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
            if (ds.iterator().hasNext()) {
                return false;
            }
        }
        Files.delete(dir);
        return true;
    }

    private HttpURLConnection head(URI uri) {
        try {
            HttpURLConnection c = open(uri, "HEAD");
            if (c.getResponseCode() / 100 != 2) {
                int code = c.getResponseCode();
                c.disconnect();
                throw new FileNotFoundException("HEAD " + uri + " answered " + code);
            }
            return c;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static HttpURLConnection open(URI uri, String method) throws IOException {
        HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(HTTP_TIMEOUT_MILLIS);
        c.setReadTimeout(HTTP_TIMEOUT_MILLIS);
        c.setInstanceFollowRedirects(true);
        return c;
    }
}
