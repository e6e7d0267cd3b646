/*
 * Flattens a WFSearchResult and its direct children into table rows that each render themselves as
 * an XML element. For every result, each token except the first, and each token with a nonzero id,
 * becomes a row whose refId is that result's process id. Each child with its own token also adds a
 * process row that sets id. The top-level result gets no process row. The rows are then sorted by
 * refId and start time.
 */
package com.sysavio.workflow.web.util;

import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WFToken;
import com.sysavio.workflow.core.util.DateFormatter;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class ProcessRowElement {
	
	/**
	 * Nonzero only on rows from fromShallowProcess. asXML writes 0 as an empty attribute.
	 */
	private long id;
	private long refId;
	private long tokenId;

	private ProcessStatus status;
	private ProcessStatus status2;
	private String current;
	private Date start;
	private Date end;
	private String statusMessage;
	private String status2Message;

	public static Collection<ProcessRowElement> fromShallowResult(WFSearchResult result){
		List<ProcessRowElement> elements = new LinkedList<>();
		loadElement(elements, result);
			
		// Null children are skipped. For each child, its process row is added before its token
		// rows, though the final sort decides the output order.
		for(WFSearchResult child: result.getChildren()) {
			if(child == null) continue;
			ProcessRowElement fromShallowProcess = fromShallowProcess(child);
			Optional.ofNullable(fromShallowProcess).ifPresent(elements::add);
			loadElement(elements, child);
		}
		
		List<ProcessRowElement> results = elements.stream().filter(Objects::nonNull).collect(Collectors.toList());
		Collections.sort(results, new RowElementComparator());
		return results;
	}
	/**
	 * Adds an element for every token of the result except the first one,
	 * skipping tokens with a zero token id.
	 * @param elements
	 * @param result
	 * @return true if the result has no tokens
	 */
	private static boolean loadElement(List<ProcessRowElement> elements, WFSearchResult result) {
		boolean skipFirst = true;
		for(WFToken childToken: result.getAllTokens()){
			if(skipFirst) {
				skipFirst = false;
				continue;
			}
			if(childToken.getTokenId() == 0) continue;
				
			ProcessRowElement fromShallowToken = fromShallowToken(childToken);
			fromShallowToken.refId = result.getProcessId();
			elements.add(fromShallowToken);
		}
		return skipFirst;
	}
	
	static ProcessRowElement fromShallowToken(WFToken token){
		if(token == null) return null;
		ProcessRowElement element = new ProcessRowElement();
		element.tokenId = token.getTokenId();
		element.current = token.getNodeName();
		element.start = token.getStartTime();
		element.end = token.getEndTime();
		// The status codes are used as ordinals of ProcessStatus, so a code outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		element.status = ProcessStatus.values()[token.getOperationalStatus()];
		element.status2 = ProcessStatus.values()[token.getAdministrativeStatus()];
		
		// Both messages get the same "errorTime localizedComment" text. Text that is blank after
		// trimming is stored as null, and asXML later writes it as an empty attribute.
		if(token.getErrorComment() != null) {
			element.statusMessage = token.getErrorTime() +  " " + token.getLocalizedErrorComment();
			element.status2Message = element.statusMessage;
			element.statusMessage = StringUtils.trimToNull(element.statusMessage);
			element.status2Message = StringUtils.trimToNull(element.status2Message);
		}
		return element;
	}

	static ProcessRowElement fromShallowProcess(WFSearchResult result) {
		// Returns null for a result without a token. The caller drops it through Optional.
		if(result.getToken() == null) return null;
		ProcessRowElement element = fromShallowToken(result.getToken());
		element.refId = result.getProcessId();
		element.id = result.getProcessId();
		return element;
	}
	
	public String asXML() {
		StringBuilder b = new StringBuilder(400);
		b.append("<element");
		b.append(" id=\"" + (id == 0 ? "" : id));
		b.append("\"");
		// tokenId is written even when 0, unlike id.
		b.append("  tokenId=\"" + (tokenId ));
		b.append("\"");
		b.append(" status=\"");
		// The status enums are written through toString without XML escaping; only the task name
		// and messages are escaped.
		b.append(status);
		b.append("\"");
		b.append(" status2=\"");
		b.append(status2);
		b.append("\"");
		b.append(" task=\"");
		b.append(StringEscapeUtils.escapeXml(current));
		b.append("\"");
		b.append(" start=\"");
		b.append( DateFormatter.toStandardDisplayTime(start));
		b.append("\"");
		b.append(" end=\"");
		b.append( DateFormatter.toStandardDisplayTime(end));
		b.append("\"");
		b.append(" statusMessage=\"");
		b.append( StringUtils.defaultString(StringEscapeUtils.escapeXml(statusMessage)));
		b.append("\"");
		b.append(" status2Message=\"");
		b.append( StringUtils.defaultString(StringEscapeUtils.escapeXml(status2Message)));
		b.append("\"");
		b.append("></element>");		
		return b.toString();
	}

	private final static class RowElementComparator implements Comparator<ProcessRowElement>{
		@Override
		public int compare(ProcessRowElement pl, ProcessRowElement pr) {
			return this.getSeed(pl).compareTo(this.getSeed(pr));
		}
		
		private String getSeed(ProcessRowElement element) {
			// Null rows get "" and so sort first.
			if(element == null) return "";
			long time = element.start != null ? element.start.getTime() : new Date(-1).getTime();
			// refId is left-padded with spaces to 10 characters, e.g. 7 gives "         7-" plus
			// the start millis, so 7 sorts before 12. A missing start uses -1. Start times are
			// compared as text after the dash.
			return StringUtils.leftPad(Long.toString(element.refId), 10) + "-" + time;
		}
	}
}
