// Stand-in for com.ericsson.cms.test.client.TestRunResults (Ericsson CMS test-client framework, not on any
// registry): the outcome of each test method of a run, grouped by component (a JUnit test suite each).
package com.ericsson.cms.test.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestRunResults {

    /** One test method's outcome. */
    public static final class Result {
        public enum Status { PASSED, FAILED, SKIPPED }

        private final String className;
        private final String methodName;
        private final Status status;
        private final long millis;
        private final String message;
        private final String detail;

        public Result(String className, String methodName, Status status, long millis, String message, String detail) {
            this.className = className;
            this.methodName = methodName;
            this.status = status;
            this.millis = millis;
            this.message = message;
            this.detail = detail;
        }

        public String getClassName() {
            return className;
        }

        public String getMethodName() {
            return methodName;
        }

        public Status getStatus() {
            return status;
        }

        public long getMillis() {
            return millis;
        }

        public String getMessage() {
            return message;
        }

        public String getDetail() {
            return detail;
        }
    }

    private final Map<String, List<Result>> suites = new LinkedHashMap<>();
    private String testRunId;

    public synchronized void add(String component, Result result) {
        suites.computeIfAbsent(component, k -> new ArrayList<>()).add(result);
    }

    public synchronized Map<String, List<Result>> getSuites() {
        Map<String, List<Result>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<Result>> e : suites.entrySet()) {
            copy.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
        }
        return copy;
    }

    public String getTestRunId() {
        return testRunId;
    }

    public void setTestRunId(String testRunId) {
        this.testRunId = testRunId;
    }
}
