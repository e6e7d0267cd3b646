package com.sysavio.workflow.driver.service;

import com.sysavio.workflow.core.CustomToken;
import com.sysavio.workflow.core.service.Service;
import com.sysavio.workflow.util.SearchCriteria;

import java.util.Collection;

/**
 * Searches and counts tokens.
 *
 */
public interface ITokenSearchService extends Service
{
    /**
     * Executes token search per the given criteria.
     *
     * @param searchCriteria criteria object with a list of search parameters
     * @return tokens that match search criteria
     */
    Collection<CustomToken> search(SearchCriteria searchCriteria);

    /**
     * Counts tokens matching the given criteria.
     *
     * @param searchCriteria criteria object with a list of search parameters
     * @return number of tokens that match search criteria
     */
    int count(SearchCriteria searchCriteria);
}
