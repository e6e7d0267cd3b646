/*
 * Presents one workflow process on a web form: its status, requested status, start and end times,
 * definition name and context variables, all read from the process passed to setProcess. Every
 * getter that reads the process throws NullPointerException until setProcess is called. Priority,
 * the priority list, text, id and duration are plain values held by the form.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.core.ProcessPriority;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.util.CaseInsensitiveComparator;
import com.sysavio.workflow.web.util.CommonUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class WorkOrderForm extends BaseForm {
	private static final long serialVersionUID = -3330630882508991353L;
	private WorkflowProcess process;
	private long id;
	private Date duration;
	private String priority = "";
	private List<ProcessPriority> priorityList = null;
	private String text;
	
	private static final Logger logger = Logger.getLogger(WorkOrderForm.class);

	public long getId() {
		return this.id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public WorkflowProcess getProcess() {
		return this.process;
	}

	public void setProcess(WorkflowProcess process) {
		this.process = process;
	}

	/**
	 * Needs duration set, or it throws NullPointerException. Hours come from the total
	 * milliseconds and do not wrap at 24: 93,784,000 ms gives 26h. Minutes and seconds come from
	 * the calendar fields in UTC.
	 */
	public String getDuration() {
		Calendar c = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		c.setTime(this.duration);
		// Integer division by 3,600,000 drops the part below an hour; minutes and seconds come
		// from the calendar below.
		long hours = (this.duration.getTime() / (60 * 60 * 1000));
		String value = hours + "h" + ':' + c.get(Calendar.MINUTE) + 'm' + ':'
				+ c.get(Calendar.SECOND) + 's';
		return value;
	}

	public void setDuration(Date duration) {
		this.duration = duration;
	}

	public String getProcessDefinitionName() {
		return this.process.getProcessDefinition().getName();
	}

	public String getEnd() {
		return CommonUtils.formatTime(this.process.getEnd());
	}

	/**
	 * Returns a copy of the process variables with Date values replaced by CommonUtils.formatDate
	 * strings, ordered by CaseInsensitiveComparator.
	 */
	public Map getParameters() {
		
		Map parameters = this.process.getContextInstance()
				.getVariables();
		
		// An empty map lets the page render when the context has no variable map.
		if (parameters == null) { // should not happen
			return new HashMap();
		}
		HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// Each key is cast to String, so the variables are expected to be keyed by strings.
		for (Object o : parameters.keySet()) {
			Object value = parameters.get(o);
			if (value instanceof Date) {
				String dateValue = CommonUtils.formatDate((Date) value);
				hashMap.put((String) o, dateValue);
				logger.debug("Date Value: " + dateValue);
			} else {
				hashMap.put((String) o, value);
			}
		}
		
		// The TreeMap built here gives the sorted order; the HashMap above only collects the
		// converted entries.
		SortedMap<String, Object> sortedMap = new TreeMap(
				new CaseInsensitiveComparator());
		sortedMap.putAll(hashMap);
		return sortedMap;
	}

	public String getPriority() {
		return priority;

	}

	public String getRequestedStatus() {
		// Both status getters read the root token of the process, not any child token.
		return this.process.getRootToken().getRequestedStatus().toString();
	}

	public String getStart() {
		return CommonUtils.formatTime(this.process.getStart());
	}

	public String getStatus() {
		return this.process.getRootToken().getStatus().toString();
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	/**
	 * @return the priorityList
	 */
	public List<ProcessPriority> getPriorityList() {
		return priorityList;
	}

	/**
	 * @param priorityList
	 *            the priorityList to set
	 */
	public void setPriorityList(List<ProcessPriority> priorityList) {
		this.priorityList = priorityList;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
