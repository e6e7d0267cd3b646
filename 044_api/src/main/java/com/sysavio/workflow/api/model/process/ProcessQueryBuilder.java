package com.sysavio.workflow.api.model.process;

import static com.google.common.base.Preconditions.checkNotNull;

import com.sysavio.workflow.api.model.AbstractQueryBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Query builder class used to build search queries. Search query parameters are
 * appended to the uri
 * 
 * 
 */
public class ProcessQueryBuilder extends AbstractQueryBuilder {

	private static final String PATH = "processes";
	private static final String FORMAT = "yyyy-MM-dd";

	private ProcessStatus[] status;
	private String template;
	private String startDate;
	private String titleId;
	private String providerId;
	private String cutoff;
	private boolean includeDeleted = false;
	private boolean searchByEndDate = false;

	public ProcessQueryBuilder(String baseUrl) {
		super(baseUrl, PATH);
	}

	public ProcessQueryBuilder(String baseUrl, String path) {
		super(baseUrl, path);
	}

	/**
	 * Process status
	 * 
	 * @param status
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder status(ProcessStatus... status) {
		this.status = checkNotNull(status);
		String statii = new String();
		// Every status gets a trailing comma: RUNNING and ERROR give "RUNNING,ERROR,". No statuses
		// give an empty value.
		for (ProcessStatus status1 : this.status) {
			statii += status1 + ",";
		}
		this.ub = this.ub.queryParam("status", statii);
		return this;
	}

	/**
	 * Filter by template name
	 * 
	 * @param template
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder template(String template) {
		this.template = checkNotNull(template);
		this.ub = this.ub.queryParam("templateName", this.template);
		return this;
	}

	/**
	 * Start date
	 * 
	 * @param startDate
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder startDate(Date startDate) {
		// Only the day is sent, as yyyy-MM-dd in the default time zone. A new SimpleDateFormat per
		// call avoids sharing that non-thread-safe class.
		this.startDate = new SimpleDateFormat(FORMAT).format(checkNotNull(startDate));
		this.ub = this.ub.queryParam("startDate", this.startDate);
		return this;
	}

	/**
	 * Filter by title ID
	 * 
	 * @param titleId
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder titleId(String titleId) {
		this.titleId = checkNotNull(titleId);
		this.ub = this.ub.queryParam("titleId", this.titleId);
		return this;
	}

	/**
	 * Filter by provider
	 * 
	 * @param providerId
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder providerId(String providerId) {
		this.providerId = checkNotNull(providerId);
		this.ub = this.ub.queryParam("providerId", providerId);
		return this;
	}

	/**
	 * Process statistics starting at the cutoff date
	 * 
	 * @param cutoff
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder statistics(Date cutoff) {
		this.cutoff = new SimpleDateFormat(FORMAT).format(checkNotNull(cutoff));
		// Appends a "statistics" segment after any earlier path. It also reuses the "start" name
		// that start() writes, so calling both sends two start values.
		this.ub = this.ub.path("statistics").queryParam("start", this.cutoff);
		return this;
	}

	/**
	 * include deleted
	 * 
	 * @param cleared
	 * @return ProcessQueryBuilder
	 */
	public ProcessQueryBuilder includeDeleted(boolean cleared) {
		// False adds nothing and does not undo an earlier true. The parameter is sent only when
		// enabled.
		if (cleared) {
			this.includeDeleted = true;
			this.ub = this.ub.queryParam("includeDeleted", true);
		}
		return this;
	}
	
	public ProcessQueryBuilder searchByEndDate(boolean endDate) {
		// Same one-way rule as includeDeleted.
		if (endDate) {
			this.searchByEndDate = true;
			this.ub = this.ub.queryParam("searchByEndDate", true);
		}
		return this;
	}	

	@Override
	public String build() {
		return this.ub.build().toASCIIString();
	}

	/**
	 * Query parameters
	 */
	public enum Parameter {

		DETAIL, STATUS, STARTDATE, ENDDATE, TEMPLATENAME, SORT, ORDER, START, COUNT;
	}

}
