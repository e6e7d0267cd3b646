// Stand-in for com.ericsson.cms.test.client.TestClientException (Ericsson CMS test-client framework, not on any
// registry).
package com.ericsson.cms.test.client;

public class TestClientException extends Exception {

    private static final long serialVersionUID = 1L;

    public TestClientException(String message) {
        super(message);
    }

    public TestClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
