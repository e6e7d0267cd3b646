/*
 * Checks whether completed processes of selected templates exceed a creation limit and publishes
 * the result as a flag in a shared Properties object. Each run resolves template ids from the
 * selector keys through the template service. It then builds criteria for COMPLETED processes
 * measured against the start of the current month, counts them with the process search service,
 * and stores "true" or "false" under create.limit.exceeded. isLicenseLimitExceeded only reads that
 * flag, so it returns false until a calculation has stored a value.
 */
package com.sysavio.workflow.driver.internal;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.ProcessStatus;
import com.sysavio.workflow.core.WorkflowTemplate;
import com.sysavio.workflow.core.service.ServiceRegistry;
import com.sysavio.workflow.driver.search.ListParameter;
import com.sysavio.workflow.driver.search.RangeParameter;
import com.sysavio.workflow.driver.search.SearchType;
import com.sysavio.workflow.driver.search.ValueParameter;
import com.sysavio.workflow.driver.service.IProcessSearchService;
import com.sysavio.workflow.driver.template.ITemplateService;
import com.sysavio.workflow.util.SearchCriteria;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UsageCalculator implements Runnable {
    /**
     * Declared volatile so that a setCreatedLimit call from another thread is seen by the next run
     * of calculate.
     */
    private volatile int limit;
    private final Collection<String> keys;
    private final Properties properties;

    private static final Logger LOGGER = Logger.getLogger(UsageCalculator.class);

    public UsageCalculator(int threshold, Collection<String> keys, Properties properties) {
        this.setCreatedLimit(threshold);
        this.keys = keys;
        this.properties = properties;
    }

    public void setCreatedLimit(int threshold) {
        // A threshold of zero means unlimited and is mapped to Integer.MAX_VALUE, so total > limit
        // can never hold. A threshold of 100 with a total of 101 sets the flag to true.
        this.limit  = threshold == 0 ? Integer.MAX_VALUE : threshold;
    }

    @Override
    public void run() {
        this.calculate();
    }

    public void calculate() {
        Set<Long> ids = getTemplates();
        // When no template resolves, the flag keeps whatever value an earlier run stored.
        if (ids.isEmpty()) {
            LOGGER.warn("Skip the usage calculation, cannot find any  template with the specified selector key:" + StringUtils.join(keys, ","));
            return;
        }

        int total = count(buildCriteria(ids, getCutoff()));
        // The comparison is strict, so a total equal to the limit is not reported as exceeded.
        boolean flag = total > limit;
        this.properties.setProperty("create.limit.exceeded", String.valueOf(flag));//atomic operation
        LOGGER.debug("Limit: " + limit + " actual: " + total + " CREATE_LIMIT_EXCEEDED:" + flag);
    }

    public boolean isLicenseLimitExceeded(CustomToken token) {
        // Non-root tokens are never reported as over the limit. Boolean.parseBoolean returns false
        // for a missing property.
        return token.isRoot() && Boolean.parseBoolean(properties.getProperty("create.limit.exceeded"));
    }


    private SearchCriteria buildCriteria(Set<Long> ids, Date date) {
        SearchCriteria criteria = new SearchCriteria();
        ListParameter templates = new ListParameter("templateId", SearchType.NUMERIC);
        templates.addValues(ids.toArray());

        criteria.addParameter(templates);
        criteria.addParameter(new ValueParameter("status", SearchType.PROCESSSTATUS, ProcessStatus.COMPLETED.name()));
        // Only the calendar date of the cutoff is passed, formatted as yyyy-MM-dd, so its time
        // part is dropped.
        criteria.addParameter(new RangeParameter("end", SearchType.DATE, new SimpleDateFormat("yyyy-MM-dd").format(date)));
        criteria.addParameter(new ValueParameter("all"));
        criteria.setRecordsCount(1);
        return criteria;
    }

    private Set<Long> getTemplates() {
        ITemplateService service = (ITemplateService) ServiceRegistry.getDefault().lookup(ITemplateService.class);
        Set<Long> templates = new HashSet<Long>();
        // Each key is looked up on its own. A missing template or a lookup exception is logged and
        // skipped, so the set may hold only some of the templates. Keys that map to the same
        // template collapse into one id.
        for (String selector : keys) {
            try {
                WorkflowTemplate template = service.getTemplateBySelectorKey(selector);
                if (template != null) {
                    templates.add(template.getId());
                    LOGGER.debug("Found tempalte for creation control : " + template.getFullName());
                } else
                    LOGGER.warn("Cannot find the template for creation control by selector key: " + selector);
            } catch (Exception e) {
                LOGGER.error("error happened when load template : " + e.getMessage());
            }
        }
        return templates;
    }

    private int count(SearchCriteria criteria) {
        IProcessSearchService service = (IProcessSearchService)ServiceRegistry.getDefault().lookup(IProcessSearchService.class);
        return service.expressCount(criteria);
    }

    private Date getCutoff() {
        // Set the date to the first day of the current month, at midnight
        Calendar calendar = Calendar.getInstance();
        // For example, a run on the 17th at 14:05 gives the 1st of the same month at 00:00:00.000
        // in the default time zone.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
