// Stand-in for com.ericsson.cms.test.client.report.junit.JunitReportJaxbService (Ericsson CMS test-client framework,
// not on any registry): writes a run's results as a JUnit XML report: <testsuites>, one <testsuite> per component,
// one <testcase> per test method with its <failure> or <skipped>.
package com.ericsson.cms.test.client.report.junit;

import com.ericsson.cms.test.client.TestRunResults;

import java.io.Writer;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public class JunitReportJaxbService {

    public void marshalTestRunResults(TestRunResults results, Writer writer) throws XMLStreamException {
        XMLStreamWriter x = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
        x.writeStartDocument("UTF-8", "1.0");
        x.writeStartElement("testsuites");
        if (results.getTestRunId() != null) {
            x.writeAttribute("name", results.getTestRunId());
        }
        for (Map.Entry<String, List<TestRunResults.Result>> suite : results.getSuites().entrySet()) {
            int failures = 0;
            int skipped = 0;
            long millis = 0;
            for (TestRunResults.Result r : suite.getValue()) {
                failures += r.getStatus() == TestRunResults.Result.Status.FAILED ? 1 : 0;
                skipped += r.getStatus() == TestRunResults.Result.Status.SKIPPED ? 1 : 0;
                millis += r.getMillis();
            }
            x.writeStartElement("testsuite");
            x.writeAttribute("name", suite.getKey());
            x.writeAttribute("tests", String.valueOf(suite.getValue().size()));
            x.writeAttribute("failures", String.valueOf(failures));
            x.writeAttribute("errors", "0");
            x.writeAttribute("skipped", String.valueOf(skipped));
            x.writeAttribute("time", seconds(millis));
            for (TestRunResults.Result r : suite.getValue()) {
                x.writeStartElement("testcase");
                x.writeAttribute("classname", r.getClassName());
                x.writeAttribute("name", r.getMethodName());
                x.writeAttribute("time", seconds(r.getMillis()));
                if (r.getStatus() == TestRunResults.Result.Status.FAILED) {
                    x.writeStartElement("failure");
                    x.writeAttribute("message", r.getMessage() == null ? "" : r.getMessage());
                    if (r.getDetail() != null) {
                        x.writeCData(r.getDetail().replace("]]>", "]] >"));
                    }
                    x.writeEndElement();
                } else if (r.getStatus() == TestRunResults.Result.Status.SKIPPED) {
                    x.writeEmptyElement("skipped");
                }
                x.writeEndElement();
            }
            x.writeEndElement();
        }
        x.writeEndElement();
        x.writeEndDocument();
        x.flush();
    }

    private static String seconds(long millis) {
        return String.format(java.util.Locale.ROOT, "%.3f", millis / 1000.0);
    }
}
