/*
 * Extends the abstract query builder with process filters for status, template name, start date,
 * title id and provider id, defaulting to the processes path. Each filter checks its value for
 * null, stores it and appends one query parameter to the shared UriBuilder. build renders the
 * accumulated URI as an ASCII string.
 */
package com.sysavio.workflow.rest.services.test;

import com.google.common.base.Preconditions;
import com.sysavio.workflow.core.ProcessStatus;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProcessQueryBuilder extends AbstractQueryBuilder
{
    private ProcessStatus status;

    private String template;
    
    private String startDate;
    
    private String titleId;
    
    private String providerId;
    
    private static final String PATH = "processes";

    public ProcessQueryBuilder(String baseUrl)
    {
        super(baseUrl, PATH);
    }
    
    public ProcessQueryBuilder(String baseUrl, String path)
    {
        super(baseUrl, path);
    }

    
    public ProcessQueryBuilder status(ProcessStatus status)
    {
        this.status = Preconditions.checkNotNull(status);
        // STATUS.name().toLowerCase() gives the parameter name status; the value is the enum
        // constant name, such as BUSY.
        ub = ub.queryParam(Parameter.STATUS.name().toLowerCase(), this.status.name());
        
        return this;
    }
    
    public ProcessQueryBuilder template(String template)
    {
        this.template = Preconditions.checkNotNull(template);
        ub = ub.queryParam("templateName", this.template);
        
        return this;
    }
    
    public ProcessQueryBuilder startDate(Date date)
    {
        // Only the day is sent, formatted in the default time zone; the time of day is dropped.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        this.startDate = dateFormat.format(Preconditions.checkNotNull(date));
        ub = ub.queryParam("startDate", this.startDate);
        
        return this;
    }

    public ProcessQueryBuilder titleId(String titleId)
    {
        this.titleId = Preconditions.checkNotNull(titleId);
        ub = ub.queryParam("titleId", this.titleId);
        
        return this;
    }
    
    public ProcessQueryBuilder providerId(String providerId)
    {
        this.providerId = Preconditions.checkNotNull(providerId);
        ub = ub.queryParam("providerId", this.providerId);
        return this;
    }
    
    @Override
    public String build()
    {
        // toASCIIString percent-encodes any non-ASCII characters in the built URI.
        return ub.build().toASCIIString();
    }


    /**
     * Names of the query parameters; only STATUS is used here, lowercased to build the parameter
     * name.
     */
    public enum Parameter
    {
        DETAIL,
        STATUS,
        STARTDATE,
        ENDDATE,        
        TEMPLATENAME,
        SORT,
        ORDER,
        START,
        COUNT,
    }
}
