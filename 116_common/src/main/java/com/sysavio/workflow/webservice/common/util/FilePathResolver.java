/*
 * Turns a message parameter holding one or more comma-separated absolute paths into a set of paths
 * to check, or adds such paths to a list. The split pattern ",/" consumes the leading slash of
 * every later path, so that slash is put back afterwards. A comma with no slash after it does not
 * split.
 */
package com.sysavio.workflow.webservice.common.util;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public final class FilePathResolver {

    private static final String SLASH = "/";

    private static final String PATH_SEPARATOR = ",/";

    private static final Pattern PATH_SEPARATE_PATTERN = Pattern.compile(PATH_SEPARATOR);

    private FilePathResolver() {
        // Do nothing here.
    }

    /**
     * Returns the union over all parameters; the first missing or blank parameter throws
     * FileManagementException and stops the loop.
     */
    public static Set<String> resolve(WorkflowMessage message, List<FileExistenceCheckPathParameter> pathParameters) throws FileManagementException {
        Set<String> paths = new HashSet<>();
        for (FileExistenceCheckPathParameter pathParameter : pathParameters) {
            paths.addAll(resolve(message, pathParameter));
        }
        return paths;
    }

    public static Set<String> resolve(WorkflowMessage message, FileExistenceCheckPathParameter pathParameter) throws FileManagementException {
        Set<String> paths = new HashSet<>();
        Util.validateRequired(message, pathParameter.getPathName());
        String value = Util.getStringValueTrimmed(message, pathParameter.getPathName());
        // value is non-null here, since validateRequired has already rejected a missing or blank
        // one. "/a/x.mp4,/b/c" splits into "/a/x.mp4" and "b/c".
        String[] valueArray = PATH_SEPARATE_PATTERN.split(value);
        paths.addAll(resolvePath(valueArray, pathParameter.isCheckDirectoryOnly()));
        return paths;
    }

    public static void addPathToList(String pathName, String pathListStr, List<String> pathList) {
        if (pathListStr == null) {
            throw new IllegalArgumentException(pathName + " cannot be empty. ");
        }
        // Unlike resolvePath, every piece, the first included, gets a leading slash, and
        // duplicates are kept.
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
        if(!trimPath.isEmpty()) {
            trimPath = prependSlashForPath(trimPath);
            paths.add(trimPath);
        }
    }

    private static Set<String> resolvePath(String[] valueArray,
            boolean checkDirectoryOnly) {
        Set<String> paths = new HashSet<>();
        for (int i = 0; i < valueArray.length; i++) {
            String path = valueArray[i].trim();
            // Only the later pieces lost their slash to the split, so the first keeps its form.
            if (i != 0) {
                path = prependSlashForPath(path);
            }
            // A blank piece becomes "/" after the prepend and is dropped here where File.separator
            // is "/".
            if (Util.isNullOrEmpty(path) || path.equals(File.separator)) {
                continue;
            }
            // With checkDirectoryOnly, "/test/test.eti" yields "/test", while "/top.eti" has
            // parent "/" and adds nothing. A path with no extension is kept whole.
            if (checkDirectoryOnly && isFile(path)) {
                File file = new File(path);
                String parent = file.getParent();
                if (!Util.isNullOrEmpty(parent) && !parent.equals(File.separator)) {
                    paths.add(parent);
                }
            } else {
                paths.add(path);
            }
        }
        return paths;
    }

    private static String prependSlashForPath(String path) {
        String pathWithSlash = path;
        if (!path.startsWith(SLASH)) {
            StringBuilder pathBuilder = new StringBuilder(path);
            pathBuilder.insert(0, SLASH);
            pathWithSlash = pathBuilder.toString();
        }
        return pathWithSlash;
    }

    private static boolean isFile(String path) {
        // True when an extension dot follows the last separator, as in "/a/b.c"; "/a.b/c" gives
        // false.
        return FilenameUtils.indexOfExtension(path) > 0;
    }

}
