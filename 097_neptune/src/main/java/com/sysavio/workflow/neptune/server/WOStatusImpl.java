/*
 * Counts work orders by process status for the dashboard, returning a map with one count for each
 * of seven states. After the Home/Dashboard authorization check, getStatus derives an optional
 * cutoff date from a day count in the UI properties. It then runs one search per status through
 * the process search service. When there is a cutoff, each search also carries a date range on the
 * start field beginning at that cutoff. When there is none, every process in that status is
 * counted.
 */
package com.sysavio.workflow.neptune.server;

import com.sysavio.neptune.authorization.service.IAuthorizationService;
import com.sysavio.neptune.util.InjectionUtil;
import com.sysavio.neptune.widgettoolkit.client.application.NeptuneException;
import com.sysavio.neptune.widgettoolkit.client.security.InsufficientRolesException;
import com.sysavio.neptune.widgettoolkit.server.remote.NeptuneRemoteService;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.neptune.client.IWOStatus;
import com.sysavio.workflow.neptune.client.WOState;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class WOStatusImpl implements IWOStatus, NeptuneRemoteService {

	private static final Logger logger = Logger.getLogger(WOStatusImpl.class);
	
	/**
	 * UI property giving the cutoff as a whole number of days back from now; if it is absent or
	 * blank, no cutoff applies.
	 */
	private static final String PROP_CUTOFF_DURATION = "workflow.woStatus.cutOffDuration";
	
	private IAuthorizationService authService = 
			InjectionUtil.injectInstance("cms/AuthorizationService/local", IAuthorizationService.class);
	
	@Override
	public String getRelativePath() {
		return "service/watchpoint/IWOStatus";
	}

	@Override
	public Class<?> getServiceImplementation() {
		return this.getClass();
	}
	
	private void verifyAuthority() throws InsufficientRolesException {
		if (!authService.isAuthorized("Home", "Dashboard")) {
			throw new InsufficientRolesException();
		}		
	}
	
	/**
	 * Returns null, meaning no cutoff, when the property is missing, blank or unreadable.
	 * Otherwise it returns the current time moved back the configured number of days.
	 */
	private Date getCutOffDate() {
		
		Integer cutOffDuration = null; 
		UIPropertyProvider propProvider = new UIPropertyProvider();
		try {
			String cutOffDurationStr = propProvider.getInfo().get(PROP_CUTOFF_DURATION);
			if (cutOffDurationStr != null) {
				cutOffDurationStr = cutOffDurationStr.trim();
				if (cutOffDurationStr.length() > 0) {
					cutOffDuration = Integer.parseInt(cutOffDurationStr);
				}
			}
		} catch (Exception e) {
			logger.error("Unable to get cutoff duration [" + PROP_CUTOFF_DURATION + 
					"] value for Work Orders Status Portlet. Ignoring cutoff date.", e);
			return null;
		}
		
		if (cutOffDuration == null) {
			return null;
		} else {
			try {
				GregorianCalendar gregCal = new GregorianCalendar();
				gregCal.setTime(new Date());
				// With a duration of 7 read at noon, the result is noon seven calendar days
				// earlier. A negative duration moves the date forward instead.
				gregCal.add(Calendar.DATE, -1 * cutOffDuration);
				return gregCal.getTime();
			} catch (Exception e) {
				logger.error("Could not evaluate cutoff date from duration [" + cutOffDuration + "]. Ignoring cutoff date.", e);
				return null;
			}
		}

	}

	@Override
	public Map<WOState, Integer> getStatus() throws NeptuneException {

		verifyAuthority();
		
		Map<WOState, Integer> woStatusMap = new HashMap<WOState, Integer>();
		
		IProcessSearchService service = ServiceRegistry.getDefault().lookup(IProcessSearchService.class);	
		
		Date cutOffDate = getCutOffDate();
				
		// Seven searches run on every call, one per listed status. A WOState not listed in these
		// branches never appears as a key in the returned map.
		if (cutOffDate != null) {
			woStatusMap.put(WOState.ACTIVE, count(service, ProcessStatus.ACTIVE, cutOffDate));
			woStatusMap.put(WOState.COMPLETED, count(service, ProcessStatus.COMPLETED, cutOffDate));
			woStatusMap.put(WOState.ERROR, count(service, ProcessStatus.ERROR, cutOffDate));
			woStatusMap.put(WOState.CANCELLED, count(service, ProcessStatus.CANCELLED, cutOffDate));
			woStatusMap.put(WOState.PAUSED, count(service, ProcessStatus.PAUSED, cutOffDate));
			woStatusMap.put(WOState.QUEUED, count(service, ProcessStatus.QUEUED, cutOffDate));
			woStatusMap.put(WOState.BRANCHED, count(service, ProcessStatus.BRANCHED, cutOffDate));
		} else {
			woStatusMap.put(WOState.ACTIVE, count(service, ProcessStatus.ACTIVE, null));
			woStatusMap.put(WOState.COMPLETED, count(service, ProcessStatus.COMPLETED, null));
			woStatusMap.put(WOState.ERROR, count(service, ProcessStatus.ERROR, null));
			woStatusMap.put(WOState.CANCELLED, count(service, ProcessStatus.CANCELLED, null));
			woStatusMap.put(WOState.PAUSED, count(service, ProcessStatus.PAUSED, null));
			woStatusMap.put(WOState.QUEUED, count(service, ProcessStatus.QUEUED, null));
			woStatusMap.put(WOState.BRANCHED, count(service, ProcessStatus.BRANCHED, null));
		}
		
		return woStatusMap;
		
	}

	/**
	 * Counts the work orders in the status, started on or after the cutoff date when one is given.
	 */
	private int count(IProcessSearchService service, ProcessStatus status, Date cutOffDate) {
		SearchCriteria criteria = new SearchCriteria();
		criteria.addParameter(new ValueParameter("status", SearchType.PROCESSSTATUS, status));
		// Without a cutoff only the status parameter is set, so the search covers every process in
		// that status regardless of when it started.
		if (cutOffDate != null) {
			criteria.addParameter(RangeParameter.createDate("start", cutOffDate));
		}
		return service.count(criteria);
	}



}
