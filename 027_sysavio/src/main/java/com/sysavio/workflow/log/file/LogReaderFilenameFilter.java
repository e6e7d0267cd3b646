/*
 * Accepts a log file name only when it ends in -<digits>-<type>, with a listed type matched
 * regardless of case, and the digits parse to one of the given node ids; ZipUtil uses the same
 * pattern for zip entry names.
 */
package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  Utility class to filter logfiles by type and node.
 *
 */
public class LogReaderFilenameFilter implements FilenameFilter {

    private List<String> types;
    private Set<Long> nodeIds;

    public LogReaderFilenameFilter(List<String> types, Set<Long> nodeIds) {
        this.types = types;
        this.nodeIds = nodeIds;
    }

    @Override
    public boolean accept(File dir, String name) {
        Pattern pattern = Pattern.compile(getLogReaderFilenameRegex(types), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(name);
        // The greedy leading .* picks the digits just before the type: for a-1-2-nodeLog group(1)
        // is 2, and the anchored pattern matches at most once.
        while(matcher.find()) {
            if(nodeIds.contains(Long.parseLong(matcher.group(1)))) {
                return true;
            }
        }
        return false;
    }

    public static String getLogReaderFilenameRegex(
            List<String> typeNames) {
            String regex = ".*-(\\d+)-(" + buildTypeRegex(typeNames) + ")$";
            return regex;
    }

    private static String buildTypeRegex(List<String> typeNames) {
        StringBuilder sb = new StringBuilder();
        for(String type : typeNames) {
            sb.append(type).append("|");
        }
        // Drops the trailing separator; an empty list makes substring(0, -1) throw, so at least
        // one type is required.
        return sb.substring(0, sb.length()-1);
    }
}
