package com.sysavio.workflow.log.file;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogReaderFilenameFilter implements FilenameFilter {
	private List<String> types;
	private Set<Long> nodeIds;

	public LogReaderFilenameFilter(List<String> types, Set<Long> nodeIds) {
		this.types = types;
		this.nodeIds = nodeIds;
	}

	/**
	 * Accepts a name ending in "-<nodeId>-<TypeName>", matched case-insensitively, when the node
	 * id is in nodeIds. Greedy ".*" takes the last such pair, so "1-2-3-StartLog" yields node 3.
	 * nodeIds must not be null, and an empty set accepts nothing.
	 */
	@Override
	public boolean accept(File dir, String filename) {
		Pattern pattern = Pattern.compile(getLogReaderFilenameRegex(types),
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(filename);

		while (matcher.find()) {
			if (nodeIds.contains(Long.parseLong(matcher.group(1)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Regex for the LogReader class. Filename parsed for log class names and
	 * node ids.
	 * 
	 * @param typeNames
	 *            Log class names
	 * @return Regex string
	 */
	public static String getLogReaderFilenameRegex(List<String> typeNames) {
		StringBuilder sb = new StringBuilder();
		sb.append(".*-(\\d+)-(");
		sb.append(buildTypeRegex(typeNames));
		sb.append(")$");
		return sb.toString();
	}

	/**
	 * Iterate through list of types and create a regex for certain types,
	 * create an OR block of adjacent classes
	 * 
	 * Ex: [RequestLog, StartLog, SkipLog] --> RequestLog|StartLog|SkipLog This
	 * regex can be dynamically tested against a log filename
	 */
	private static String buildTypeRegex(List<String> types) {
		StringBuilder sb = new StringBuilder();
		for (String type : types) {
			sb.append(type);
			sb.append("|");
		}

		// Drops the trailing "|". types must not be empty: with no types the length is 0 and
		// substring(0, -1) throws.
		return sb.substring(0, sb.length() - 1);
	}
}
