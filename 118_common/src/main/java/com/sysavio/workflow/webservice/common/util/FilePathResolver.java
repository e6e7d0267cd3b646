/*
 * Turns a comma-separated path list into single paths. It splits only at commas followed by "/" or
 * "http" and adds a leading slash to relative non-blob paths. resolve reads the list from a
 * required message field named by a FileExistenceCheckPathParameter. When that parameter asks for
 * directories only, resolve keeps non-blob directories and replaces file paths with their parent.
 * addPathToList fills a caller's list instead.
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

    private final static String SLASH = "/";

    private final static String PATH_SEPARATOR = ",(?=/|http)";

    private final static Pattern PATH_SEPARATE_PATTERN = Pattern.compile(PATH_SEPARATOR);

    private FilePathResolver() {
    }


    public static Set<String> resolve(WorkflowMessage message, List<FileExistenceCheckPathParameter> pathParameters)
            throws FileManagementException {
        Set<String> paths = new HashSet<>();
        for (FileExistenceCheckPathParameter pathParameter : pathParameters) {
            paths.addAll(resolve(message, pathParameter));
        }
        return paths;
    }


    public static Set<String> resolve(WorkflowMessage message, FileExistenceCheckPathParameter pathParameter)
            throws FileManagementException {
        Util.validateRequired(message, pathParameter.getPathName());
        String value = Util.getStringValueTrimmed(message, pathParameter.getPathName());
        String[] valueArray = PATH_SEPARATE_PATTERN.split(value);
        // The result is a set, so duplicate entries collapse; the overload above merges several
        // parameters the same way.
        return new HashSet<>(resolvePath(valueArray, pathParameter.isCheckDirectoryOnly()));
    }



    public static void addPathToList(String pathName, String pathListStr, List<String> pathList) {
        // An empty string passes this check; it splits to one empty entry, which addFilePath
        // skips.
        if (pathListStr == null) {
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

        String trimPath = path.trim();

        if (!trimPath.isEmpty()) {
            // Unlike resolvePath, the first entry also gets a leading slash here.
            trimPath = prependSlashForPath(trimPath);
            paths.add(trimPath);
        }
    }

    private static Set<String> resolvePath(String[] valueArray, boolean checkDirectoryOnly) {
        Set<String> paths = new HashSet<>();

        for (int i = 0; i < valueArray.length; i++) {
            String path = valueArray[i].trim();
            // The first entry keeps its form, so a relative first path stays relative.
            if (i != 0) {
                path = prependSlashForPath(path);
            }
            if (!Util.isNullOrEmpty(path) && !(path.equals(SLASH))) {
                if (checkDirectoryOnly) {
                    // In directory-only mode, blob paths are dropped entirely.
                    if (!BlobContentUtility.isBlob(path)) {
                        // only for data lake, don't for blob path.
                        if (isFile(path)) {
                            // For example, "/data/in/x.mp4" gives "/data/in", while "/x.mp4" gives
                            // an empty parent and adds nothing.
                            String parent = path.substring(0, Math.max(0, path.lastIndexOf(SLASH)));
                            if (StringUtils.isNotBlank(parent) && !parent.equals(SLASH)) {
                                paths.add(parent);
                            }
                        } else {
                            paths.add(path);
                        }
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
        // For example, "data/x" becomes "/data/x"; paths that already start with a slash and blob
        // URLs are left as they are.
        if (!(path.startsWith(SLASH) || BlobContentUtility.isBlob(path))) {
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.insert(0, SLASH);
            pathWithSlash = pathBuilder.toString();
        }
        return pathWithSlash;
    }

    private static boolean isFile(String path) {
        // Any extension in the last name segment makes it a file: "/d/a.txt" is a file,
        // "/dir.v2/sub" is not.
        return FilenameUtils.indexOfExtension(path) > 0;
    }


}
