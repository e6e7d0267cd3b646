package com.sysavio.workflow.webservice.common.util;

import com.sysavio.workflow.message.WorkflowMessage;
import com.sysavio.workflow.webservice.common.exception.FileManagementException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Utility class
 */
public class Util {
    private static final String ZERO = "0";
    private static final String SEPARATOR = "/";

    private Util() {}

    /**
     * Gets value of parameter in message for a specified parameter name
     * 
     * @param message
     *            contains key/value pairs
     * @param paramName
     *            the key which we try to get its value
     * @return the value of specified key or null
     */
    public static String getStringValueTrimmed(WorkflowMessage message, String paramName) {
        // A null payload, a missing key, or a blank value all give null, so callers treat blank
        // the same as absent.
        String value = message.getPayload() != null ? message.getPayload().getValue(paramName) : null;
        if (value == null) {
            return null;
        }
        value = value.trim();
        if (value.length() == 0) {
            return null;
        }
        return value;
    }

    /**
     * Gets the trimmed value of a parameter as a Long, or null if it has no value.
     */
    public static Long getLongValue(WorkflowMessage message, String paramName) {
        String value = Util.getStringValueTrimmed(message, paramName);
        // Non-numeric text such as "12a" throws NumberFormatException.
        return value != null ? Long.valueOf(value) : null;

    }

    /**
     * Gets the trimmed value of a parameter as a boolean, false if it has no value.
     */
    public static boolean getBooleanValue(WorkflowMessage message, String paramName) {
        String value = Util.getStringValueTrimmed(message, paramName);
        // Only "true", in any case, gives true; any other text gives false.
        boolean flag = value != null && Boolean.parseBoolean(value);
        return flag;
    }

    /**
     * Converts all zero or less values to null, we may need to use NULL as default value rather than zero.
     * 
     * @param l
     * @return null if the value is null or less than 1.
     */
    public static Long convertZeroOrLessToNull(Long l) {
        // For example, 0 and -5 become null, and 7 stays 7.
        if (l == null || l < 1) {
            l = null;
        }
        return l;
    }

    public static String convertNullToZero(Long l) {
        return (l == null) ? ZERO : String.valueOf(l);
    }

    /**
     * Checks that the specified params exist in workflow message.
     * 
     * @param message
     *            message to be validated.
     * @param paramNames
     *            list of workflow parameter names to be validated.
     * @throws FileManagementException
     *             if a parameter is missing or has no value.
     */
    public static void validateRequired(WorkflowMessage message, String... paramNames) throws FileManagementException {
        // A null name array checks nothing. Checking stops at the first missing parameter.
        if (paramNames != null) {
            for (String paramName : paramNames) {
                if (Util.getStringValueTrimmed(message, paramName) == null) {
                    throw new FileManagementException("Parameter " + paramName + " is not found or does not have value");
                }
            }
        }
    }

    /**
     * For example, [a, b] gives "a, b", and a null or empty collection gives "". Elements must not
     * be null, since toString is called on each.
     */
    public static String getCommaSeparatedList(Collection<?> collection) {
        StringBuilder sb = new StringBuilder();

        if (collection != null) {
            boolean firstTime = true;

            for (Object object : collection) {

                if (firstTime) {
                    firstTime = false;
                } else {
                    sb.append(", ");
                }

                sb.append(object.toString());
            }
        }

        return sb.toString();
    }

    /**
     * Returns each ancestor from the deepest down, without leading or trailing slashes. For
     * example, "/aaa/bbb/ccc" gives [aaa/bbb/ccc, aaa/bbb, aaa]. An empty path or "/" gives a list
     * holding one empty string.
     */
    public static List<String> breakApartPath(String path) throws FileManagementException {
        List<String> pathList = new ArrayList<>();
        Path normorlizedSubPath = null;
        try {
            // Text the platform cannot parse as a path, such as text containing a NUL character,
            // is reported as FileManagementException.
            normorlizedSubPath = Paths.get(path).normalize();
        } catch (Exception e) {
            throw new FileManagementException("SubPath:" + path + " is a invalid path!", e);
        }

        String normorlizedSubPathStr = normorlizedSubPath.toString();

        while (normorlizedSubPathStr.startsWith(File.separator)) {
            normorlizedSubPathStr = normorlizedSubPathStr.substring(1, normorlizedSubPathStr.length());
        }

        String[] folderLevels = normorlizedSubPathStr.split(Pattern.quote(File.separator));
        for (int i = folderLevels.length - 1; i >= 0; i--) {
            StringBuilder pathElementBuilder = new StringBuilder();
            for (int j = 0; j <= i; j++) {
                // Consider path like "///xxx//yyy", which contains some empty elements, when concatenating path we should ignore empty elements. Otherwise we will get invalid path.
                if (!folderLevels[j].isEmpty()) {
                    pathElementBuilder.append(folderLevels[j]).append(SEPARATOR);
                }
            }
            // to handle path like "///xxx//yyy" or "/aaa/bbb/".
            pathList.add(StringUtils.join(pathElementBuilder.toString().split(SEPARATOR), SEPARATOR));
        }
        // Each entry is a prefix of the longer ones, so descending order puts the deepest path
        // first.
        pathList.sort((s1,s2) -> s2.compareTo(s1));
        return pathList;
    }

    public static void moveFile(File srcFile, File destFile, String failureMsg) throws FileManagementException {
        try {
            // An existing destination is overwritten. Any IOException is reported with the
            // caller's message.
            Files.move(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new FileManagementException(failureMsg, e);
        }
    }
    
    public static boolean isNullOrEmpty(String str) {
        // Whitespace-only text counts as empty.
        return null == str || "".equals(str.trim());
    }

    /**
     * Validate a path should start with '/'.
     * 
     * @param message
     * @param paramName
     */
    public static void validateContentFilePath(WorkflowMessage message, String paramName) throws FileManagementException{
        String value = getStringValueTrimmed(message, paramName);
        // A missing or blank value is also rejected; the message then shows "null".
        if (value != null && value.startsWith("/")) {
            return;
        }
        throw new FileManagementException("File path "  + value 
                + " is invalid, it should start with " + SEPARATOR);
    }
    
    public static void writeStringToFile(String path, String content) throws FileManagementException{
        try {
            // Always written as UTF-8, replacing any existing content. Commons IO creates missing
            // parent directories.
            FileUtils.writeStringToFile(new File(path), content, Charset.forName("UTF-8"));
        } catch (IOException e) {
            throw new FileManagementException("Failed to write file " + path + " .", e);
        }
    }

    public static void validatePrivateKeyPathAndPassword(String privateKeyPath, String password) throws FileManagementException {
        // Only both blank is rejected; either value alone is accepted.
        if (StringUtils.isBlank(privateKeyPath) && StringUtils.isBlank(password)) {
            throw new FileManagementException("Parameter PrivateKeyPath and Password cannot both be empty");
        }
    }

    /**
     * Appends URL query parameters (such as a SAS token) to a URL, after "?" or, when the URL already
     * has a query, after "&". A leading "?" of the parameters is dropped.
     */
    public static String appendUrlParamString(String url, String params) {
        if (StringUtils.isBlank(params)) {
            return url;
        }
        String query = params.startsWith("?") ? params.substring(1) : params;
        return url + (url.indexOf('?') != -1 ? "&" : "?") + query;
    }

}
