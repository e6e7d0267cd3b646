package com.sysavio.workflow.test.util;

import com.ericsson.cms.test.StandardUnitTestEntry;
import com.ericsson.cms.test.client.Command;
import com.ericsson.cms.test.client.RunTestCommand;
import com.ericsson.cms.test.client.TestClientConfig;
import com.ericsson.cms.test.client.TestClientException;
import com.ericsson.cms.test.client.TestResultsCache;
import com.ericsson.cms.test.client.TestRunResults;
import com.ericsson.cms.test.client.report.junit.JunitReportJaxbService;
import com.ericsson.cms.test.util.DateUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Runs the tests of type "testNG" of a given package and writes the results
 * as a JUnit style report to TestReport.xml.
 */
public class MyTestClient {
    private static Logger logger = Logger.getLogger(MyTestClient.class);
    private TestClientConfig config = new TestClientConfig();
    /**
     * The run id is a UTC timestamp taken when the client is constructed, so every command built
     * by this instance shares it.
     */
    private String testRunId = DateUtil.getUTCTimestamp();
    private String testPackageName;
    private String componentName;
    private File configFile;

	/**
	 * @param confFile
	 *            path to the test client config file
	 * @param testPackageName
	 *            package where the test to run is located
	 * @param componentName
	 *            name of the component under test
	 */
    public MyTestClient(String confFile, String testPackageName, String componentName) {
    	this.testPackageName = testPackageName;
    	this.componentName = componentName;
    	configFile = new File(confFile);    	
    }
    
    /**
     * Order matters here. The config is loaded before the commands are built, because
     * RunTestCommand receives the config object. Reports come last, since they read from the
     * shared TestResultsCache.
     */
    public void run() throws TestClientException {
        // Read config file
        readConfigFile();

        // Read commands
        List<Command> commands = readCommands();

        // Run commands
        runCommands(commands);

        // Generate Reports
        generateReports();
    }

    private void readConfigFile() throws TestClientException {
        logger.info("Reading config file " + configFile.getAbsolutePath());
        config.load(configFile);
    }

    /**
     * @return the commands to run; exits the JVM if they cannot be created
     */
    public List<Command> readCommands() {
		List<Command> list = new ArrayList<Command>();
		try {
			// Only one command is built. It runs the StandardUnitTestEntry tests of type "testNG"
			// for the given package and component.
			RunTestCommand cmd = new RunTestCommand(StandardUnitTestEntry.class.getSimpleName(), "testNG", testPackageName, componentName, testRunId, config);
			list.add(cmd);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure while building the command ends the JVM with status 1, so the caller
			// never receives an empty list.
			System.exit(1);
		}
		
        return list;
    }

    private void runCommands(List<Command> commands) {
        int len = commands.size();
        for (int i = 0; i < commands.size(); i++) {
            logger.info("Running command " + (i + 1) + " of " + len + "...");
            try {
                Command cmd = commands.get(i);
                cmd.run();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private void generateReports() {
        logger.info("Generating reports...");
        TestRunResults results = TestResultsCache.getInstance().getTestRunResults();
        try {
            // The report path is relative to the working directory and is overwritten on each run.
            File reportFile = new File("TestReport.xml");
            FileWriter writer = new FileWriter(reportFile);
            JunitReportJaxbService service = new JunitReportJaxbService();
            service.marshalTestRunResults(results, writer);
            writer.close();
            logger.info("Done");
        } catch (Exception ex) {
            // Report errors are logged, not thrown, so run() returns normally even when no report
            // was written.
            logger.error("Could not generate report", ex);
        }
    }
}
