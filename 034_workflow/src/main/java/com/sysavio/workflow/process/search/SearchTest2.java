/*
 * Creates 25 processes from the search template, all sharing one random UUID title, then checks
 * how the process search service sorts and pages them. Each test builds criteria from
 * defaultCriteria, adds either a sort parameter or paging values, and runs expressSearch. The
 * assert helpers then walk the result list and compare each entry with the one before it. setup,
 * including its 10-second pause, runs before the tests, and teardown deletes every process kept in
 * set.
 */
package com.sysavio.workflow.process.search;

import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowProcess;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.SearchOperator;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.SortParameter;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessManagerService;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.test.NormalTestBase;
import com.sysavio.workflow.test.util.ProcessUtils;
import com.sysavio.workflow.util.SearchCriteria;
import com.sysavio.workflow.util.SortingOrder;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class SearchTest2 extends NormalTestBase {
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
		uuid = UUID.randomUUID().toString();
		params.put("titleBrief", uuid);
		WorkflowProcess wp;
		// All 25 runs reuse the same params map, so every process gets the same titleBrief and the
		// title filter matches exactly this batch.
		for(int i = 0; i < 25; i++){
			wp = this.run("search-workorder-template", params);
			assertNotNull(wp);
			set.add(wp);
		}
		Thread.sleep(10 * 1000);
	}
	
	@Test
	void testSearchSortByIdAscending(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(setSort(c, "id", SortingOrder.ASCENDING));
		assertIdSortAscending(results);
	}
	
	@Test
	void testSearchSortByIdDescending(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(setSort(c, "id", SortingOrder.DESCENDING));
		assertIdSortDescending(results);
	}

	@Test
	void testSearchSortByStartTimeAscending(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(setSort(c, "startTime", SortingOrder.ASCENDING));
		assertStartTimeSortAscending(results);
	}
	
	@Test
	void testSearchSortByStartTimeDescending(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(setSort(c, "startTime", SortingOrder.DESCENDING));
		assertStartTimeSortDescending(results);
	}
	
	@Test
	void testSearchGoTo(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(addPagingParameter(c, 3, 10));
		// Page 3 with size 10 starts at record (3 - 1) * 10 = 20. Only records 20 to 24 of the 25
		// exist, so 5 rows come back.
		assertEquals(results.size(), 5);
	}

	@Test
	void testSearchRowLimit10(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(addPagingParameter(c, 1, 10));
		assertEquals(results.size(), 10);
	}
	
	@Test
	void testSearchRowLimit25(){
		SearchCriteria c = this.defaultCriteria();
		List<WFSearchResult> results = this.search(addPagingParameter(c, 1, 25));
		assertEquals(results.size(), 25);
	}


	void assertIdSortAscending(List<WFSearchResult> results){
		// Starting prev at 0 lets the first id pass as long as ids are not negative. The loop
		// stops at the first id that is smaller than the one before it.
		long prev = 0L;
		boolean sorted = true;
		for(WFSearchResult result : results){
			final long current = result.getProcessId();
			if(prev > current){
				sorted = false;
				break;
			}
			prev = current;
		}
		assertTrue(sorted);
	}
	
	void assertIdSortDescending(List<WFSearchResult> results){
		// Taking the first id as prev means the first comparison is the entry against itself.
		// get(0) needs at least one result, so an empty list throws instead of passing.
		long prev = results.get(0).getProcessId();
		boolean sorted = true;
		for(WFSearchResult result : results){
			final long current = result.getProcessId();
			if(prev < current){
				sorted = false;
				break;
			}
			prev = current;
		}
		assertTrue(sorted);
	}
	
	void assertStartTimeSortAscending(List<WFSearchResult> results){
		Date prev = results.get(0).getToken().getStartTime();
		boolean sorted = true;
		for(WFSearchResult result : results){
			final Date current = result.getToken().getStartTime();
			// A compareTo result above zero means prev is later than current, which breaks
			// ascending order. Equal start times still count as sorted.
			if(prev.compareTo(current) > 0){
				sorted = false;
				break;
			}
			prev = current;
		}
		assertTrue(sorted);
	}
	
	void assertStartTimeSortDescending(List<WFSearchResult> results){
		Date prev = results.get(0).getToken().getStartTime();
		boolean sorted = true;
		for(WFSearchResult result : results){
			final Date current = result.getToken().getStartTime();
			// A negative compareTo result means current is later than prev, which breaks
			// descending order.
			if(prev.compareTo(current) < 0){
				sorted = false;
				break;
			}
			prev = current;
		}
		assertTrue(sorted);
	}
	

	
	SearchCriteria defaultCriteria() {
		final SearchCriteria c = new SearchCriteria();
		c.addParameter(new ValueParameter("titleBrief", SearchType.STRING, true, this.uuid, SearchOperator.EQUAL));
		c.addParameter(new ValueParameter("all"));
		return c;
	}
	
	SearchCriteria setSort(SearchCriteria c, String sortColumn, SortingOrder sortOrder) {
		// The sort is added to the same criteria object, which is then returned, so the call can
		// be nested around defaultCriteria.
		c.addParameter(new SortParameter(sortColumn, sortOrder));
		return c;
	}
	
	SearchCriteria addPagingParameter(SearchCriteria c, int pageNumber, int recordsCount) {
		c.setRecordsCount(recordsCount);
		// Turns a 1-based page number into a 0-based starting record. For example, page 1 with 25
		// rows starts at 0.
		c.setStartingRecordNumber((pageNumber - 1) * recordsCount);
		return c;
	}
	
    List<WFSearchResult> search(SearchCriteria criteria) {
        return this.getService().expressSearch(criteria);
    }
    
    IProcessSearchService getService(){
		return ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
	}
}
