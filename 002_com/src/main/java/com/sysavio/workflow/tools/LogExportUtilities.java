/*
 * Interactive command-line tool that gathers workorder logs into one zip file. main reads a mode,
 * ids and a save path, then starts an online search through the workflow service, which calls back
 * receiveWorkorder for each result and searchDone when a search ends. The static choice set in
 * main tells searchDone when every expected result is in. Then terminateHook stages preferences
 * and per-title metadata under DOWNLOAD_PATH/<server name>, zips that directory to savePath,
 * deletes it and ends the JVM. titleList comes either from the typed title ids or from the title
 * ids of the workorders found.
 */
package com.sysavio.workflow.tools;

import com.ericsson.cms.workflow.service.IWorkflowService;
import com.ericsson.cms.workflow.service.WorkflowServiceImpl;
import com.sysavio.workflow.core.CMSPlatform;
import com.sysavio.workflow.core.CMSServer;
import com.sysavio.workflow.core.IWorkOrderUpdateListener;
import com.sysavio.workflow.core.SearchMode;
import com.sysavio.workflow.core.ServerConfiguration;
import com.sysavio.workflow.core.ServerList;
import com.sysavio.workflow.core.WorkOrder;
import com.sysavio.workflow.log.metadata.MetadataExplorerUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class LogExportUtilities implements IWorkOrderUpdateListener {
	private static final Logger logger = Logger.getLogger(LogExportUtilities.class);

	private static final int EXPORT_WORKORDER = 1;
	private static final int EXPORT_TITLE = 2;
	/**
	 * Accepts one or more digit runs, each with optional surrounding spaces and an optional
	 * trailing comma: "12, 34" matches, while "12,,34" and "abc" do not.
	 */
	private static final String WORKORDER_ID_PATTERN = "^(\\s*\\d+\\s*,?)+$";
	private static final String TITLE_ID_PATTERN = "^(\\s*\\d+\\s*,?)+$";
	/**
	 * Allows only slashes, commas, spaces, word characters and hyphens, then a case-insensitive
	 * ".zip": "/tmp/wo_1.ZIP" matches, "/tmp/a.b.zip" does not, because a dot is allowed only in
	 * the suffix.
	 */
	private static final String ZIP_FILE_PATH_PATTERN = "^[\\/, \\w,-]+(?i)\\.zip$";
	private static final String CMS_PROPERTIES = "/opt/sysavio/cms/product.properties";
	/**
	 * Staging area in the user's home; each export writes into a subdirectory named after the
	 * server, and that subdirectory is what gets zipped and deleted.
	 */
	private static final String DOWNLOAD_PATH = System.getProperty("user.home") + File.separator + ".prepack";
	private static final String PREFERENCE_DIR = "/opt/sysavio/cms/workflow/preferences";

	private String savePath;
	private CMSServer server;
	private Set<String> titleList;
	private Set<String> workorderList;
	/**
	 * The search service reports through callbacks, so both counters are atomic; one counts
	 * received workorders and the other counts searchDone calls in title mode.
	 */
	private AtomicInteger titleSearchCount = new AtomicInteger(0);
	private AtomicInteger workorderSearchCount = new AtomicInteger(0);
	/**
	 * Stays -1 until main parses the menu choice, and with -1 searchDone never finishes an export.
	 */
	private static int choice = -1;

	/**
	 * Prefers the LocalCMS entry from the server configuration, but overrides its addresses with
	 * fixed host names; without that entry it builds a server using those same names.
	 */
	public LogExportUtilities() {
		ServerList serverlist = ServerConfiguration.createInstance().getServerList();
		if (serverlist != null) {
			server = serverlist.getServer("LocalCMS");
			if (server != null) {
				server.setAppIpAddr("localhost");
				server.setDbIpAddr("dbserver");
				server.setEsIpAddr("es");
				server.setPlatform(this.getCMSPlatform());
			}
		}
		if (server == null) {
			// let's use default value
			server = new CMSServer("LocalCMS", "", "localhost", "dbserver", "es", "cms", "<cms-password>", "wfs", "<wfs-password>",
					this.getCMSPlatform());
		}
	}

	private CMSPlatform getCMSPlatform() {

		try (InputStream in = new FileInputStream(CMS_PROPERTIES)) {
			Properties properties = new Properties();
			properties.load(in);
			// Only the first three characters are used, so "7.2.1" becomes "7.2" and then the
			// constant name CMS_7_2.
			String version = properties.getProperty("product.version").substring(0, 3);
			CMSPlatform platform = CMSPlatform.valueOf("CMS_7_0"); // default value is CMS 7.0
			try {
				platform = CMSPlatform.valueOf("CMS_" + version.replace(".", "_"));
			} catch (IllegalArgumentException e) {
				// An unknown version falls back to the constant for the max version reported by
				// CMS_7_0; a missing properties file is turned into a RuntimeException that
				// escapes the constructor.
				logger.info("CMS version is " + version + " , treat as max version of enum :" + platform.getMaxVersion());
				// version not found, but we can treat as max version
				platform = CMSPlatform.valueOf("CMS_" + String.valueOf(platform.getMaxVersion()).replace(".", "_"));
			}
			logger.info("CMS version is " + platform.getCmsVersion());
			return platform;
		} catch (IOException e) {
			System.out.println("Can not determin CMS version");
			throw new RuntimeException("Can not determin CMS version");
		}
	}

	/**
	 * Copies the workflow preferences directory into the download directory
	 */
	private void exportPreference() {
		try {
			String destDir = DOWNLOAD_PATH + File.separator + server.getName();
			// Creates a preferences subdirectory inside the server's staging directory; a copy
			// failure is only logged, so the zip is still written without it.
			FileUtils.copyDirectoryToDirectory(new File(PREFERENCE_DIR), new File(destDir));
		} catch (IOException e) {
			logger.warn("fail to backup " + PREFERENCE_DIR + ", error: " + e);
		}

	}

	private void exportTitleMetadata(String titleId) {
		if (titleId == null || titleId.isEmpty()) {
			return;
		}
		// For title 151 this writes title_151.json next to the preferences copy, so the file lands
		// in the zip.
		String metadataFilePath = DOWNLOAD_PATH + File.separator + server.getName() + File.separator + "title_" + titleId + ".json";
		MetadataExplorerUtilities.getMetadataExplorer(server).exportMetadata(titleId, metadataFilePath);

	}

	public void setSavePath(String savePath) {

		this.savePath = savePath;
	}

	public void exportLogsForTitles(String titles) {
		// Duplicate ids collapse and the rest sort as strings; the set size is the number of
		// searchDone calls that title mode waits for.
		titleList = new TreeSet<String>(Arrays.asList(titles.trim().split("\\s*,\\s*")));
		IWorkflowService wfSrvs = new WorkflowServiceImpl(SearchMode.MODE_ON_LINE, server, this);
		for (String titleId : titleList) {
			wfSrvs.searchWorkordersForTitle(Long.valueOf(titleId.trim()));
		}
	}

	public void exportLogsForWorkorders(String woIds) {
		// The parsed set drops repeated ids. It is what the service searches, so each id is searched
		// and counted once.
		workorderList = new TreeSet<String>(Arrays.asList(woIds.split("\\s*,\\s*")));
		IWorkflowService wfSrvs = new WorkflowServiceImpl(SearchMode.MODE_ON_LINE, server, this);
		// For input "5, 3,5" the set is {3, 5} and the service receives "3,5".
		wfSrvs.searchWorkorders(String.join(",", workorderList));
	}

	@Override
	public void receiveWorkorder(WorkOrder workorder, String serverName) {
		// In workorder mode titleList is still null here, and the lock makes sure concurrent
		// callbacks create only one set.
		synchronized (this) {
			if (titleList == null) {
				titleList = new HashSet<String>();
			}
		}
		// A requested id that is not found arrives as null. It still counts as received, so
		// searchDone finishes the export with the workorders that were found.
		workorderSearchCount.getAndAdd(1);
		if (workorder == null) {
			return;
		}
		logger.info("workorder " + workorder.getProcessInstanceId() + " exported done..");
		String titleId = String.valueOf(workorder.getTitleId());
		// A title id of 0 means no title, so it is not collected for metadata export.
		if (!titleId.isEmpty() && !titleId.equals("0")) {
			titleList.add(titleId);
		}
	}

	@Override
	public void searchDone() {
		// Workorder mode finishes once received results equal the distinct requested ids; title
		// mode finishes on the searchDone call whose count reaches the title count, so with two
		// titles it is the second call.
		switch (choice) {
		case EXPORT_WORKORDER:
			if (workorderSearchCount.get() == workorderList.size()) {
				terminateHook();
			}
			break;
		case EXPORT_TITLE:
			if (titleList == null || titleSearchCount.addAndGet(1) == titleList.size()) {
				terminateHook();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Preferences and metadata must be staged before zipping and the staging directory removed
	 * afterwards; the process exits with 0, or with -1 if zipping fails, and a failed delete is
	 * ignored.
	 */
	private void terminateHook() {
		System.out.println("\nAll workorders export done.");

		exportPreference();
		for (String titleId : titleList) {
			exportTitleMetadata(titleId);
		}

		String downloadPath = DOWNLOAD_PATH + File.separator + server.getName();

		FileUtilities.prepareValidDirectory(savePath);
		System.out.println("Saving to " + savePath);
		try {
			FileUtilities.zipFiles(savePath, downloadPath);
		} catch (UncheckedIOException e) {
			System.out.println("Failed to save " + savePath + ": " + e.getMessage());
			System.exit(-1);
		}
		try {
			FileUtils.deleteDirectory(new File(downloadPath));
		} catch (IOException e) {
			// ignore it
		}
		System.exit(0);
	}

	/**
	 * A single shared reader is used, so lines it has already buffered from System.in are not lost
	 * between prompts.
	 */
	private static final BufferedReader INPUT_READER = new BufferedReader(new InputStreamReader(System.in));

	private static String readInput() throws IOException {
		String input = "";
		input = INPUT_READER.readLine();
		return input;
	}

	/**
	 * Each prompt repeats until its input matches the pattern; a choice other than 1 or 2 exits
	 * with -1. main returns once the search starts, and the program ends through terminateHook.
	 */
	public static void main(String[] args) {
		System.out.println("1. Export Specified Workorders");
		System.out.println("2. Export All Workorders Of Titles");
		System.out.print("Choice: ");

		try {
			// Stored in the static field before any search starts, because searchDone reads it
			// from the callbacks.
			choice = Integer.valueOf(readInput());
			String workorderIds = "";
			String titleIds = "";
			String savePath = "";
			LogExportUtilities utilities = new LogExportUtilities();

			switch (choice) {
			case EXPORT_WORKORDER:
				do {
					System.out.print("\rInput workorder Ids (seperated by comma): ");
					workorderIds = readInput();
				} while (!(workorderIds.matches(WORKORDER_ID_PATTERN)));

				do {
					System.out.print("\rInput path and file name to save the zip(eg:/home/cms/title151_distribution_fail.zip): ");
					savePath = readInput();
				} while (!(savePath.matches(ZIP_FILE_PATH_PATTERN)));
				utilities.setSavePath(savePath);
				utilities.exportLogsForWorkorders(workorderIds);
				break;
			case EXPORT_TITLE:
				do {
					System.out.print("\rInput Title Ids(seperated by comma): ");
					titleIds = readInput();

				} while (!(titleIds.matches(TITLE_ID_PATTERN)));

				do {
					System.out.print("\rInput path and file name to save the zip(eg:/home/cms/title151_distribution_fail.zip): ");
					savePath = readInput();
				} while (!(savePath.matches(ZIP_FILE_PATH_PATTERN)));

				utilities.setSavePath(savePath);
				utilities.exportLogsForTitles(titleIds);
				break;
			default:
				System.exit(-1);
				break;
			}
		} catch (IOException e) {
			// ignore it
		}

	}

}
