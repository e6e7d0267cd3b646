/*
 * Commons CLI parser used by Args.parseArgs, where grouped short-option tokens throw
 * IllegalArgumentException instead of being split.
 */
package com.sysavio.workflow.migration.util.workorder;

import org.apache.commons.cli.DefaultParser;

/**
 * Parser that rejects concatenated short options.
 */
public class CustomizedParser extends DefaultParser {
	
	@Override
	public void handleConcatenatedOptions(final String token) {
		throw new IllegalArgumentException("The options " + token + " are invalid.");
	}
}
