/*
 * Creates one process from the search template with a random UUID as titleBrief, waits for it, and
 * then counts matches through the process search service. Each date query starts from
 * defaultCriteria, which ties the title to that UUID, so exactly one match is expected whatever
 * date bounds setDate adds. The process is kept in set so that teardown can delete it after all
 * tests have run.
 */
package com.sysavio.workflow.process.search;

import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.util.SearchCriteria;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class SearchTest extends NormalTestBase {
	private static final String START_TIME = "startTime";
	private static final String START_DATE = "2001-01-01";
	private static final String DATE_FORMAT = "yyyy-MM-dd";
	
	/**
	 * Shared by setup, getProcessID and teardown, and holds the single process created for this
	 * class.
	 */
	private Set<WorkflowProcess> set = new HashSet<WorkflowProcess>();
	private String uuid = "";
	
	@AfterClass
	void teardown() throws Exception{
		//Clean up all the processes created for search
		IProcessManagerService service = ProcessUtils.getProcessManager();
		for(WorkflowProcess p : set){
			service.delete(p);
		}
		uuid = "";
	}
	
	@BeforeClass
	void setup() throws Exception{
		final Map<String, Object>params = new HashMap<String, Object>();
		// A fresh UUID on each run keeps processes from earlier runs out of the title-filtered
		// counts.
		uuid = UUID.randomUUID().toString();
		params.put("titleBrief", uuid);
		WorkflowProcess wp = this.run("search-workorder-template", params);
		assertNotNull(wp);
		// A fixed 10-second pause comes first, then sleepUntilComplete polls for up to 5 minutes.
		Thread.sleep(10 * 1000);
		ProcessUtils.sleepUntilComplete(wp.getId(), 5 * 60 * 1000);
		set.add(wp);		
	}
	
	@Test
	void testSearchStartDateNoEndDate(){
		SearchCriteria c = this.defaultCriteria();
		assertEquals(this.count(setDate(c, this.today(), "")), 1);
	}
	
	@Test
	void testSearchEndDateNoStartDate(){
		SearchCriteria c = this.defaultCriteria();
		assertEquals(this.count(setDate(c, "", this.today())), 1);
	}
	
	@Test
	void testSearchBothStartEndDate(){
		SearchCriteria c = this.defaultCriteria();
		// The range runs from START_DATE to today's date, so it includes a process started during
		// setup.
		assertEquals(this.count(setDate(c, START_DATE, this.today())), 1);
	}
	
	@Test
	void testSearchWithNoCriteria(){
		SearchCriteria c = this.defaultCriteria();
		assertEquals(this.count(setDate(c, "", "")), 1);
	}
	
	@Test
	void testSearchByProcessID(){
		SearchCriteria c = new SearchCriteria();
		// Searches by id alone, without the title filter, so the count of 1 depends on the id
		// being unique.
		c.addParameter(new ValueParameter("id", SearchType.NUMERIC, true, this.getProcessID(), SearchOperator.EQUAL));
		assertEquals(this.count(c), 1);
	}
	
	long getProcessID() {
		// set holds one process, so the iterator's first element is the one created in setup.
		return set.iterator().next().getId();
	}


	int count(SearchCriteria criteria){
		return this.getService().expressCount(criteria);
	}

	SearchCriteria defaultCriteria() {
		SearchCriteria c = new SearchCriteria();
		c.addParameter(new ValueParameter("titleBrief", SearchType.STRING, true, this.uuid, SearchOperator.EQUAL));
		c.addParameter(new ValueParameter("all"));
		return c;
	}

	SearchCriteria setDate(SearchCriteria c, String startDate, String endDate) {
		RangeParameter rangeParam;
		// An empty string means that bound is left out. Each non-empty bound becomes its own
		// RangeParameter on startTime, so passing both adds two parameters: one with only a from
		// value and one with only a to value.
		if(!startDate.equals("")){
			rangeParam = new RangeParameter(START_TIME, SearchType.DATE, false);
			rangeParam.setFrom(startDate);
			c.addParameter(rangeParam);
		}
		if(!endDate.equals("")){
			rangeParam = new RangeParameter(START_TIME, SearchType.DATE, false);
			rangeParam.setTo(endDate);
			c.addParameter(rangeParam);
		}
	
		return c;
	}
	
	//yyyy-MM-dd
	String today(){
		return  new SimpleDateFormat(DATE_FORMAT).format(new Date());
	}


	IProcessSearchService getService(){
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}
	
}
