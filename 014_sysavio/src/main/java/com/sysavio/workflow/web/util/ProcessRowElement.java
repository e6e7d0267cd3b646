/*
 * Turns a workflow search result into flat, sorted rows for a process table, and renders each row
 * as one XML element. fromShallowResult walks the top-level result's tokens and then each child
 * result. It builds token rows through fromShallowToken and a child's own row through
 * fromShallowProcess, and only the latter carries a process id. Both factories map the token's
 * integer statuses onto ProcessStatus by ordinal and copy one combined error text into both
 * message fields. The factories fill each row once; after that, only asXML and the sort read it.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

import org.apache.commons.lang.StringEscapeUtils;

public class ProcessRowElement {

    /**
     * Process id; token rows leave it at 0.
     */
    private long id;
    private ProcessStatus status;
    private ProcessStatus status2;
    private String current;
    private Date start;
    private Date end;
    private String statusMessage;
    private String status2Message;

    /**
     * Builds the rows for a result. The top-level result and each child contribute their tokens
     * minus the first one in the list. Each child with a token also contributes one process row of
     * its own. Rows are sorted by start time, then by id.
     */
    public static Collection<ProcessRowElement> fromShallowResult(WFSearchResult result) {

        Collection<ProcessRowElement> elements = new LinkedList<ProcessRowElement>();

        // The flag drops the first entry of each token list and is reset after every child, so
        // each child's list loses its own first token. For example, tokens [t1, t2, t3] give rows
        // for t2 and t3 only.
        boolean skipFirst = true;
        for (WFToken childToken : result.getAllTokens()) {
            if (skipFirst) {
                skipFirst = false;
                continue;
            }
            elements.add(fromShallowToken(childToken));
        }
        skipFirst = true;
        for (WFSearchResult child : result.getChildren()) {
            ProcessRowElement process = fromShallowProcess(child);
            if (process != null) {
                elements.add(process);
            }
            for (WFToken childToken : child.getAllTokens()) {
                if (skipFirst) {
                    skipFirst = false;
                    continue;
                }
                elements.add(fromShallowToken(childToken));
            }
            skipFirst = true;
        }
        // The cast holds because elements is created as a LinkedList above. Ties on start time
        // fall back to ascending id, so a token row (id 0) sorts before a process row with a
        // positive id and the same start.
        Collections.sort((LinkedList<ProcessRowElement>)elements, new Comparator<ProcessRowElement>() {

            public int compare(ProcessRowElement o1, ProcessRowElement o2) {

                if (o1 == null) {
                    return -1;
                }
                if (o2 == null) {
                    return 1;
                }
                if (o1.start.before(o2.start)) {
                    return -1;
                } else if (o1.start.after(o2.start)) {
                    return 1;
                } else {
                    if (o1.id < o2.id) {
                        return -1;
                    } else if (o1.id > o2.id) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        return elements;
    }

    public String asXML() {

        StringBuilder b = new StringBuilder();
        b.append("<element");
        b.append(" id=\"");
        // 0 marks a row without a process id and is written as an empty attribute, not as "0".
        if (id != 0) {
            b.append(id);
        }
        b.append("\" status=\"");
        b.append(status);
        b.append("\" status2=\"");
        b.append(status2);
        b.append("\" task=\"");
        b.append(StringEscapeUtils.escapeXml(current));
        b.append("\" start=\"");
        b.append(CommonUtils.formatTime(start));
        b.append("\" end=\"");
        b.append(CommonUtils.formatTime(end));
        b.append("\" statusMessage=\"");
        // A null message becomes an empty attribute, and text is XML-escaped so quotes and angle
        // brackets cannot break the attribute.
        b.append(statusMessage == null ? "" : StringEscapeUtils.escapeXml(statusMessage));
        b.append("\" status2Message=\"");
        b.append(status2Message == null ? "" : StringEscapeUtils.escapeXml(status2Message));
        b.append("\">");
        b.append("</element>");

        return b.toString();
    }

    static ProcessRowElement fromShallowToken(WFToken token) {

        ProcessRowElement element = new ProcessRowElement();

        element.current = token.getNodeName();
        element.start = token.getStartTime();
        element.end = token.getEndTime();
        // The token's status numbers are used as ordinals into ProcessStatus.values(), so they
        // must lie within the enum's range or an ArrayIndexOutOfBoundsException is thrown.
        element.status = ProcessStatus.values()[token.getOperationalStatus()];
        element.status2 = ProcessStatus.values()[token.getAdministrativeStatus()];
        if (token.getErrorComment() != null) {
            // Both message fields get the same text: the error time, a space, then the comment.
            // With no error comment, both stay null.
            element.statusMessage = token.getErrorTime() + " " + token.getErrorComment();
            element.status2Message = element.statusMessage;
        }

        return element;
    }

    static ProcessRowElement fromShallowProcess(WFSearchResult result) {

        // A child without a token gives no row.
        if (result.getToken() == null) {
            return null;
        }
        ProcessRowElement element = new ProcessRowElement();

        element.current = result.getToken().getNodeName();
        element.start = result.getToken().getStartTime();
        element.end = result.getToken().getEndTime();
        // Only rows built here carry the process id, which sets them apart from token rows in
        // asXML and in the sort.
        element.id = result.getProcessId();
        element.status = ProcessStatus.values()[result.getToken().getOperationalStatus()];
        element.status2 = ProcessStatus.values()[result.getToken().getAdministrativeStatus()];
        if (result.getToken() != null && result.getToken().getErrorComment() != null) {
            element.statusMessage = result.getToken().getErrorTime() + " " + result.getToken().getErrorComment();
            element.status2Message = element.statusMessage;
        }

        return element;
    }
}
