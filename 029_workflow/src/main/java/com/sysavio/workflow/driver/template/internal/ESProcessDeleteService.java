/*
 * Removes finished processes belonging to obsolete templates and then deactivates those templates.
 * Templates are queued through addToCache into a shared cache keyed by template ID. Every five
 * minutes, after an initial five-minute wait and only on the master node, a scheduled task marks
 * up to 500 completed or cancelled processes of the cached templates inactive. Each cached
 * template whose process count is then zero is deactivated and dropped from the cache, while the
 * rest stay queued for the next run. The private helpers build the search criteria for these two
 * queries.
 */
package com.sysavio.workflow.driver.template.internal;

import com.ericsson.cms.neptune.cluster.service.IClusterService;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WFSearchResult;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.core.service.cache.ICacheService;
import com.sysavio.workflow.core.service.thread.ISchedulerService;
import com.sysavio.workflow.core.service.thread.Scheduler;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.elasticsearch.IWFSElasticSearchPersistanceHelper;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.IESDeleteService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.util.SearchCriteria;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class ESProcessDeleteService implements IESDeleteService  {

    private final static Logger LOGGER = Logger.getLogger(ESProcessDeleteService.class);
    private final static String SERVICE_NAME = "es-process-deleter";
    private long period = TimeUnit.MINUTES.toMillis(5);
    private long delay = TimeUnit.MINUTES.toMillis(5);
    private final static int NUMBER_TO_DELETE = 500;
    private ISchedulerService<Void> scheduler;
    private ICacheService<String> cache;
    private IClusterService clusterService;

    public ESProcessDeleteService() {
        this.scheduler = new Scheduler(SERVICE_NAME, 1, 1);
        this.cache = ServiceRegistry.getDefault().<ICacheService<String>>lookup("Delete Template Cache");
    }

    @Override
    public void start() {
        //start process deletion
        scheduler.start();
        scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                // Each tick does nothing unless this node reports itself as master.
                if (getClusterService().isMaster()) {
                    //no need to run if it's empty
                    if (cache.count() == 0)
                        return;
                    //search for completed process by template ID
                    ITemplateService templateService = ServiceRegistry.getDefault().lookup(ITemplateService.class);
                    // The keys are read as Long template IDs, as added by addToCache, and one
                    // query covers all cached templates.
                    Long[] templateIds = cache.getKeys().toArray(new Long[0]);
                    // Results are capped at 500 per run, so a template with more finished
                    // processes is drained over several runs and stays cached meanwhile.
                    List<WFSearchResult> results = search(templateIds, ProcessStatus.COMPLETED, ProcessStatus.CANCELLED);
                    LOGGER.info("Deleting " + results.size() + " processes from obsolete templates [ID:" + Arrays.toString(templateIds) + "]");

                    //perform deletion per result
                    for (WFSearchResult result : results) {
                        // Processes are flagged inactive and saved rather than deleted outright.
                        result.setIsActive("false");
                        try {
                            // A failed save is logged; the record still matches the search and is
                            // retried on the next run.
                            ServiceRegistry.getDefault().lookup(IWFSElasticSearchPersistanceHelper.class).save(result);
                        }
                        catch (Exception ex) {
                            // process will be removed in the next run
                            LOGGER.warn("Failed to mark process inactive", ex);
                        }
                    } //end for


                    //perform template deactivation
                    for (Serializable key : cache.getKeys()) {
                        // count(templateId) applies no status filter, so processes of any status
                        // keep the template cached; a template with one running process is skipped
                        // on every run until that process no longer counts.
                        long templateId = (long) key;
                        //if there is still process with this template id, skip the id
                        if (count(templateId) != 0)
                            continue;

                        //mark this template id for removal
                        templateService.deactivate(templateId);
                        // Once removed, the ID is no longer searched or counted on later runs.
                        cache.remove(templateId);

                    }

                } //end if

            }
        }, delay, period);
    }

    @Override
    public void stop() {
        scheduler.stop();
    }

    @Override
    public void addToCache(WorkflowTemplate oldTemplate) {
        LOGGER.debug("Adding template ID " + oldTemplate.getId() + ", Name " + oldTemplate.getFullName() + " to the cache");
        cache.add(oldTemplate.getId(), oldTemplate.getFullName());

    }

    //quick count

    private int count(long id) {
        // Only the total is used, so the criteria ask for a single record.
        SearchCriteria criteria = new SearchCriteria();
        template(criteria, new Long[] { id });
        count(criteria, 1);
        return ServiceRegistry.getDefault().<IProcessSearchService>lookup(IProcessSearchService.class).expressCount(criteria);
    }


    private List<WFSearchResult> search(Long[] templateIds, ProcessStatus... status) {
        SearchCriteria criteria = new SearchCriteria();
        template(criteria, templateIds);
        count(criteria, NUMBER_TO_DELETE);
        status(criteria, status);
        return ServiceRegistry.getDefault().<IProcessSearchService>lookup(IProcessSearchService.class).expressSearch(criteria);
    }


    /**
     * Sets the number of records to return; the criteria are returned for chaining, though the
     * callers here ignore the result.
     */
    private SearchCriteria count(SearchCriteria criteria, int count) {
        criteria.setRecordsCount(count);
        return criteria;
    }

    /**
     * Adds one numeric list parameter on templateId that holds every given ID; an empty array adds
     * a parameter with no values.
     */
    private SearchCriteria template(SearchCriteria criteria, Long[] templateIds) {
        ListParameter parameter = new ListParameter("templateId", SearchType.NUMERIC);
        for (Long templateId : templateIds) {
            parameter.addValue(templateId);
        }
        criteria.addParameter(parameter);
        return criteria;
    }

    private SearchCriteria status(SearchCriteria criteria, ProcessStatus... status) {
        ListParameter parameter = new ListParameter("status", SearchType.PROCESSSTATUS);
        for (ProcessStatus s : status) {
            // Statuses are matched by their string form.
            parameter.addValue(s.toString());
        }

        criteria.addParameter(parameter);
        return criteria;
    }

    @Override
    public String getServiceName() {
        return SERVICE_NAME;
    }

    /**
     * Looked up on first use and kept, so the registry is consulted again only while no cluster
     * service has been found.
     */
    private IClusterService getClusterService() {
        if (clusterService == null)
            clusterService = ServiceRegistry.getDefault().lookup(IClusterService.class);

        return clusterService;

    }
}
