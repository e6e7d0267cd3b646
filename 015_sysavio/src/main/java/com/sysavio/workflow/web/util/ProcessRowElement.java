/*
 * Flattens a workflow search result into display rows, one per process token, sorted for a table
 * and rendered as XML elements. fromShallowResult collects rows for the top-level result's tokens,
 * then for each non-null child adds the child's process row and that child's tokens.
 * fromShallowToken copies token fields and maps numeric status codes to ProcessStatus.
 * fromShallowProcess builds on it and also sets the process id. asXML then turns each row into one
 * element whose attributes are the row's fields.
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
	
	public static Collection<ProcessRowElement> fromShallowResult(WFSearchResult result) {
		
		List<ProcessRowElement> elements = new LinkedList<ProcessRowElement>();
		// The top-level result adds only its token rows here; no process row is built for the
		// result itself.
		loadElement(elements, result);
		
		for(WFSearchResult child : result.getChildren()) {
			
			if(child == null) {
				continue;
			}
			
			ProcessRowElement fromShallowProcess = ProcessRowElement.fromShallowProcess(child);
			
			Optional.ofNullable(fromShallowProcess)
				.ifPresent(elements::add);
			
			loadElement(elements, child);
		}
		
		List<ProcessRowElement> results = 
				elements.stream()
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
		
		Collections.sort(results, new RowElementComparator());
		
		return results;
	}

	/**
	 * Each token after the first, with a non-zero id, becomes a row whose refId is this result's
	 * process id. Returns true only when getAllTokens yielded nothing, and the callers shown
	 * ignore it.
	 */
	private static boolean loadElement(List<ProcessRowElement> elements,
			WFSearchResult result) {
		
		boolean skipFirst = true;
		for(WFToken childToken : result.getAllTokens()) {
			
			if(skipFirst) {
				skipFirst = false;
				continue;
			}
			
			//Skip the tokens without an ID
			if(childToken.getTokenId() == 0)
				continue;
			
			ProcessRowElement fromShallowToken = ProcessRowElement.fromShallowToken(childToken);
			fromShallowToken.refId = result.getProcessId();
			elements.add(fromShallowToken);
		}
		return skipFirst;
	}
	
	private static final class RowElementComparator implements Comparator<ProcessRowElement> {

		@Override
		public int compare(ProcessRowElement pl, ProcessRowElement pr) {
			return getSeed(pl).compareTo(getSeed(pr));
		}
		
		private String getSeed(ProcessRowElement element) {
			
			if(element == null)
				return "";

			// A missing start time becomes -1, so for refId 42 with no start the seed is eight
			// spaces, then "42-1". Padding refIds to 10 characters makes ids of up to 10 digits
			// compare in numeric order, and a null row's empty seed sorts first.
			long time =  element.start != null ? element.start.getTime() : new Date(-1).getTime() ;
			
			// orders rows by process id, then by start time
			return StringUtils.leftPad(Long.toString(element.refId),10) + "-" +  time;
		}
		
	}

	static ProcessRowElement fromShallowToken(WFToken token) {
		if (token == null)
			return null;

		ProcessRowElement element = new ProcessRowElement();
		element.tokenId = token.getTokenId();
		element.current = token.getNodeName();
		element.start = token.getStartTime();
		element.end = token.getEndTime();
		// Both status codes are used as ordinals into ProcessStatus, so each must be between 0 and
		// its count minus one, or the array lookup throws.
		element.status = ProcessStatus.values()[token.getOperationalStatus()];
		element.status2 = ProcessStatus.values()[token.getAdministrativeStatus()];

		if(token.getErrorComment() != null){
			// Both message fields get the error time followed by the comment, and each becomes
			// null if only whitespace remains.
			element.statusMessage = token.getErrorTime()+" "+token.getErrorComment();
			element.status2Message = element.statusMessage;

			element.statusMessage = StringUtils.trimToNull(element.statusMessage);
			element.status2Message = StringUtils.trimToNull(element.status2Message);
		}
		
		return element;
	}
	

	static ProcessRowElement fromShallowProcess(WFSearchResult result) {

		if (result.getToken() == null)
			return null;

		ProcessRowElement element = fromShallowToken(result.getToken());
 
		// Only process rows set id; token rows keep 0, which asXML writes as an empty id
		// attribute.
		element.refId = result.getProcessId();
		element.id = result.getProcessId();
		
		return element;
	}
	
	
	public String asXML() {
		StringBuilder b = new StringBuilder(400);
		b.append("<element");
		b.append(" id=\"" + (id != 0 ? id : ""));
		b.append("\"  tokenId=\"" + tokenId);
		b.append("\" status=\"");
		b.append(this.status);
		b.append("\" status2=\"");
		b.append(this.status2);
		b.append("\" task=\"");
		b.append(StringEscapeUtils.escapeXml(this.current));
		b.append("\" start=\"");
		b.append(DateFormatter.toStandardDisplayTime(this.start));
		b.append("\" end=\"");
		b.append(DateFormatter.toStandardDisplayTime(this.end));
		b.append("\" statusMessage=\"");
		// Null messages are written as empty attribute values after XML escaping; statuses are
		// written through their toString form.
		b.append(StringUtils.defaultString(StringEscapeUtils.escapeXml(this.statusMessage)));
		b.append("\" status2Message=\"");
		b.append(StringUtils.defaultString(StringEscapeUtils.escapeXml(this.status2Message)));
		b.append("\"></element>");
		return b.toString();
	}

}
