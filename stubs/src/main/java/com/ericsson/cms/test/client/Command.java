// Stand-in for com.ericsson.cms.test.client.Command (Ericsson CMS test-client framework, not on any registry): one
// step of a test client run.
package com.ericsson.cms.test.client;

public interface Command {

    void run() throws Exception;
}
