// Stand-in for com.ericsson.cms.test.client.TestResultsCache (Ericsson CMS test-client framework, not on any
// registry): the results of the current run, shared by the commands and the report writers.
package com.ericsson.cms.test.client;

public final class TestResultsCache {

    private static final TestResultsCache INSTANCE = new TestResultsCache();

    private final TestRunResults results = new TestRunResults();

    private TestResultsCache() {
    }

    public static TestResultsCache getInstance() {
        return INSTANCE;
    }

    public TestRunResults getTestRunResults() {
        return results;
    }
}
