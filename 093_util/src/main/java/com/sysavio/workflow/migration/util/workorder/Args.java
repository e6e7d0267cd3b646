/*
 * Turns the migration tool's command line into plain fields that the rest of the program reads
 * through getters. The constructor registers the options with Apache Commons CLI. parseArgs then
 * parses the tokens, checks which options may be combined, and passes each value through
 * ArgsValidator before storing it. The getters therefore hold null or false until parseArgs
 * succeeds, unless the setters are called directly. printHelp reads a description text from the
 * classpath and prints it as the header of the usage listing.
 */
package com.sysavio.workflow.migration.util.workorder;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;
import org.springframework.util.CollectionUtils;

public class Args {

	/**
	 * Option parameters
	 */
	private static final String JDBC_CONN = "cs";

	private static final String PROCESS_ID_SET = "p";

	private static final String STATUS_SET = "s";

	public static final String START_DATE = "start";

	public static final String END_DATE = "end";
	
	private static final String FORCE_REFRESH_TEMPLATE = "force";
	
	private static final String WO_ONLY = "wo";
	
	/**
	 * Short name paired with the long name HELP on one option, so either "-h" or "--help" sets
	 * enableHelp.
	 */
	private static final String HELP_SHROT = "h";
	
	private static final String HELP = "help";

	/**
	 * All arguments
	 */
	private String processIds;

	private String start;
	
	private String end;

	private String status;

	private String connectUrl;

	private boolean woOnlyMode = false;
	
	private boolean refreshTemplate = false;

	private boolean enableHelp = false;

	private Logger logger = Logger.getLogger(Args.class);

	/**
	 * Result of the last parse, and null before parseArgs runs; validateOptions,
	 * hasWorkOrderOption and setField all read it, so they may only run after parsing.
	 */
	private CommandLine cmd;

	private Options options = new Options();
	
	private static final String PROGRAM_NAME = "migration_tool.sh";
	
	/**
	 * Description file for options
	 */
	private static final String DESCRIPTION_FILE = "cli-description.txt";
	
	public Args() {
		super();
		// A true second argument means the option takes a value, as -cs, -p, -s, -start and -end
		// do; -force and -wo are bare switches.
		options.addOption(JDBC_CONN, true, "connect to a database server with the URL (e.g., jdbc:postgresql://dbserver:5444/ttv)");
		options.addOption(PROCESS_ID_SET, true, "specify Work Orders by a series of Work Order IDs, which are separated by commas (e.g., 1, 2, 3)");
		
		String statusOptionHint = "specify Work Orders by statuses, which are separated by commas (e.g., 2, 5, 6). "
				+ "Status code must be any of these integers: 2, 5 and 6. The following is the details of the status codes:"
				+ "\t2 - FAILED, the execution of this work order has failed;"
				+ "\t5 - CANCELLED, abnormal termination initiated by an operator;"
				+ "\t6 - COMPLETED, normal termination, which means the Work Order  is executed successfully.";
		options.addOption(STATUS_SET, true, statusOptionHint);
		options.addOption(START_DATE, true, "specify the starting date of the time range when the Work Order is last updated (e.g., '2017-04-25 10:10:10' or '2017-04-25')");
		options.addOption(END_DATE, true, "specify the end date of the time range when the work order is last updated (e.g., '2017-04-25 10:10:10' or '2017-04-25')");
		options.addOption(FORCE_REFRESH_TEMPLATE, false, "overwrite any existing template definition");
		options.addOption(WO_ONLY, false, "only migrate Work Orders");
		options.addOption(HELP_SHROT, HELP, false, "print a help message describing all of command-line options");
	}

	public void parseArgs(String[] args) {
		// Tokens that the default parser would split into several concatenated short options fail
		// here with IllegalArgumentException instead.
		DefaultParser parser = new CustomizedParser();
		try {
			cmd = parser.parse(options, args);
		} catch (ParseException e) {
			// Wrapping ParseException lets callers handle every bad command line by catching
			// IllegalArgumentException alone.
			throw new IllegalArgumentException(e);
		}
		try {
			// Combination checks run before setField, so a forbidden mix of options is reported
			// before any badly formatted value.
			validateOptions();
			setField();
		} catch (IllegalArgumentException e) {
			// The rethrown exception takes the cause's toString as its message, so the text starts
			// with the exception class name.
			throw new IllegalArgumentException(e);
		}
	}
	

	private void validateOptions() {
		List<String> argList = cmd.getArgList();
		// The arg list holds tokens that were not taken as options or option values, e.g. "extra"
		// in "-p 1 extra", and any such token fails.
		if (!CollectionUtils.isEmpty(argList)) {
			throw new IllegalArgumentException("The options '" + StringUtils.join(argList, ",") + "' are invalid.");
		}
		// -force stands alone: "-force -wo" or "-force -s 6" is rejected.
		if (cmd.hasOption(FORCE_REFRESH_TEMPLATE) && (hasWorkOrderOption() || cmd.hasOption(WO_ONLY))) {
			throw new IllegalArgumentException(
					"The option '-" + FORCE_REFRESH_TEMPLATE + "' can not apply when the options '-" + WO_ONLY + ", -"
							+ STATUS_SET + ", -" + PROCESS_ID_SET + ", -" + START_DATE + ", -" + END_DATE + "' are used.");
		}
		// The work order filters need -wo: "-wo -s 6" passes, while "-s 6" on its own fails.
		if (!cmd.hasOption(WO_ONLY) && hasWorkOrderOption()) {
			throw new IllegalArgumentException("The option '-" + PROCESS_ID_SET + "', '-" + STATUS_SET + "', '-" + START_DATE + "' and '-" + END_DATE + "' can only apply unless the option '-"
					+ WO_ONLY + "' is used.");
		}
	}

	private boolean hasWorkOrderOption() {
		return cmd.hasOption(PROCESS_ID_SET) ||
				cmd.hasOption(STATUS_SET) ||
				cmd.hasOption(START_DATE) ||
				cmd.hasOption(END_DATE);
	}
	
	/**
	 * Prints the usage of all options, with the given header.
	 * @param header text printed above the option list
	 */
	public void printUsage(String header) {
		HelpFormatter formatter = new HelpFormatter();
		// A null comparator prints the options in the order they were registered rather than
		// sorted.
		formatter.setOptionComparator(null);
		formatter.printHelp(PROGRAM_NAME, header, options, null);
	}
	
	/**
	 * Get details for every option, it is used for help message.
	 */
	public void printHelp() {
		InputStream stream = null;
		String description = null;
		try {
			stream = new ClassPathResource(DESCRIPTION_FILE).getInputStream();
			description = IOUtils.toString(stream);
		} catch (IOException e) {
			// On a read failure the error is only logged and description stays null, so the usage
			// is printed without a header.
			logger.error(e);
		} finally {
			IOUtils.closeQuietly(stream);
		}
		printUsage(description);
	}

	
	private void setField() {
		String startDate = cmd.getOptionValue(START_DATE);
		String endDate = cmd.getOptionValue(END_DATE);
		String processIdArray = cmd.getOptionValue(PROCESS_ID_SET);
		String statusArray = cmd.getOptionValue(STATUS_SET);
		String connectString = cmd.getOptionValue(JDBC_CONN);
		// Each value is checked only when its option is present; absent options leave their field
		// null.
		if (connectString != null) {
			ArgsValidator.validateConnectionString(connectString);
		}
		if (startDate != null) {
			// Stored dates are normalised strings, e.g. a start of "2017-04-25" becomes
			// "2017-04-25 00:00:00", while the same value as an end becomes "2017-04-25 23:59:59".
			startDate = ArgsValidator.parseDate(startDate, true);
		}
		if (endDate != null) {
			endDate = ArgsValidator.parseDate(endDate, false);
		}
		if (processIdArray != null) {
			ArgsValidator.validateProcessId(processIdArray);
		}
		if (statusArray != null) {
			ArgsValidator.validateStatus(statusArray);
		}
		setStart(startDate);
		setEnd(endDate);
		setProcessIds(processIdArray);
		setStatus(statusArray);
		setConnectUrl(connectString);
		// The flags are recomputed from cmd on each parse, so a second parseArgs call overwrites
		// them.
		refreshTemplate = cmd.hasOption(FORCE_REFRESH_TEMPLATE);
		woOnlyMode = cmd.hasOption(WO_ONLY);
		enableHelp = cmd.hasOption(HELP_SHROT) || cmd.hasOption(HELP);
	}

	public void setProcessIds(String processIds) {
		this.processIds = processIds;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setConnectUrl(String connectUrl) {
		this.connectUrl = connectUrl;
	}

	public String getProcessIds() {
		return processIds;
	}

	public String getStart() {
		return start;
	}
	
	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public String getStatus() {
		return status;
	}

	public String getConnectUrl() {
		return connectUrl;
	}

	public boolean isRefreshTemplateMode() {
		return refreshTemplate;
	}

	public boolean isWoOnlyMode() {
		return woOnlyMode;
	}

	public boolean isEnableHelp() {
		return enableHelp;
	}

	/**
	 * An empty string counts as absent here, but the -p pattern never lets an empty value through
	 * parsing, so it can only come from setProcessIds.
	 */
	public boolean hasProcessId() {
		String processIdStringArray = getProcessIds();
		return StringUtils.isNotEmpty(processIdStringArray);
	}

	public boolean hasProcessStatus() {
		String statusStringArray = getStatus();
		return StringUtils.isNotEmpty(statusStringArray);
	}

}
