/*
 * Turns comma-separated path lists, read from a workflow message field or passed as a string, into
 * single paths. Non-blob paths are given a leading "/". In directory-only mode, file paths are cut
 * to their parent folder and blob paths are dropped. Returning sets removes duplicates.
 */
package com.sysavio.workflow.webservice.common.util;

import com.mediakind.neptune.common.util.BlobContentUtility;
import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;

public final class FilePathResolver {
    private static final String SLASH = "/";
    /**
     * Splits on one or more commas only when they are followed by "/", "http" or the end of the
     * text, so a comma inside a name survives. "/a/x.mp4,/b/y,z.mp4" gives "/a/x.mp4" and
     * "/b/y,z.mp4".
     */
    private static final String PATH_SEPARATOR = "[,]+(?=/|http|$)";
    private static final Pattern PATH_SEPARATE_PATTERN = Pattern.compile(PATH_SEPARATOR);

    private FilePathResolver() { }

    public static Set<String> resolve(WorkflowMessage message, List<FileExistenceCheckPathParameter> pathParameters) throws FileManagementException {
        Set<String> paths = new HashSet<>();
        for (FileExistenceCheckPathParameter pathParameter : pathParameters) {
            paths.addAll(resolve(message, pathParameter));
        }
        return paths;
    }

    public static Set<String> resolve(WorkflowMessage message, FileExistenceCheckPathParameter pathParameter) throws FileManagementException {
        Util.validateRequired(message, pathParameter.getPathName());
        String value = Util.getStringValueTrimmed(message, pathParameter.getPathName());
        String[] valueArray = PATH_SEPARATE_PATTERN.split(value);
        return new HashSet<>(resolvePath(valueArray, pathParameter.isCheckDirectoryOnly()));
    }

    public static void addPathToList(String pathName, String pathListStr, List<String> pathList) {
        if (pathListStr == null) {
            // Only null is rejected. An empty string splits into one empty entry, which
            // addFilePath skips.
            throw new IllegalArgumentException(pathName + " cannot be empty. ");
        }

        String[] paths = PATH_SEPARATE_PATTERN.split(pathListStr);
        for (String path : paths) {
            addFilePath(path, pathList);
        }
    }

    public static void addFilePath(String path, List<String> paths) {
        if (path == null) {
            return;
        }

        // Blank entries are ignored. The rest are trimmed, and a relative local path gets a
        // leading slash, so "in/a.mp4" becomes "/in/a.mp4".
        final String trimPath = path.trim();
        if (trimPath.isEmpty()) {
            return;
        }

        path = prependSlashForPath(trimPath);
        paths.add(path);
    }

    private static Set<String> resolvePath(String[] valueArray, boolean checkDirectoryOnly) {
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < valueArray.length; i++) {
            String path = valueArray[i].trim();
            // The first entry is kept as given; later entries get a leading slash.
            if (i != 0) {
                path = prependSlashForPath(path);
            }
            // Empty entries and a lone "/" are skipped.
            if (Util.isNullOrEmpty(path) || path.equals(SLASH)) {
                continue;
            }

            // In directory-only mode, blob paths are left out entirely.
            if (!checkDirectoryOnly) {
                paths.add(path);
            } else if (!BlobContentUtility.isBlob(path)) {
                if (isFile(path)) {
                    // For "/data/in/a.mp4" the parent is "/data/in". For "/a.mp4" the parent is
                    // empty, so nothing is added.
                    String parent = path.substring(0, Math.max(path.lastIndexOf(SLASH), 0));
                    if (StringUtils.isNotBlank(parent) && !parent.equals(SLASH)) {
                        paths.add(parent);
                    }
                } else {
                    paths.add(path);
                }
            }
        }

        return paths;
    }

    private static String prependSlashForPath(String path) {
        String pathWithSlash = path;
        if (!path.startsWith(SLASH) && !BlobContentUtility.isBlob(path)) {
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.insert(0, SLASH);
            pathWithSlash = pathBuilder.toString();
        }
        return pathWithSlash;
    }

    private static boolean isFile(String path) {
        // A path counts as a file when its last segment holds a dot past the string's first
        // character, so "/data/v1.2" is also treated as a file.
        return FilenameUtils.indexOfExtension(path) > 0;
    }
}
