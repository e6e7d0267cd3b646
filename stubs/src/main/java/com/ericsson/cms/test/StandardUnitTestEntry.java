// Stand-in for com.ericsson.cms.test.StandardUnitTestEntry (Ericsson CMS test-client framework, not on any
// registry): the kind of test entry that RunTestCommand runs: the unit tests (TestNG classes) of a package. Its
// simple name is the entry type that the test client passes.
package com.ericsson.cms.test;

public final class StandardUnitTestEntry {

    private StandardUnitTestEntry() {
    }
}
