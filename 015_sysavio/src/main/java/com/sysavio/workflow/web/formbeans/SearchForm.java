/*
 * Turns one delimited parameter string into a map of named search values, using field names and
 * types from a form configuration. setParam and setParamName may be called in either order, and
 * whichever arrives second triggers initParamValues. setFieldsConfig therefore stores fieldTypes
 * before passing the names on, so the types are in place when parsing runs.
 */
package com.sysavio.workflow.web.formbeans;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.web.actions.FormConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class SearchForm extends BaseForm {

    private static final long serialVersionUID = 4525432349969809427L;

    private static final Logger logger = new TitleWoContextLogger(Logger.getLogger(SearchForm.class));

    private Map<String, Object> searchData = new HashMap<String, Object>();

    private String params;
    private String savedSearch;

    private String[] paramNames;

    private Map<String, String> fieldTypes = new HashMap<String, String>();

    public SearchForm() {

    }

    public Map<String, Object> getSearchData() {
        return searchData;
    }

    public void setSearchData(Map<String, Object> searchData) {
        this.searchData = searchData;
    }

    public void setParam(String param) {
        logger.debug("Setting Param ----" + param);
        this.params = param;

        if (paramNames != null) {
            initParamValues();
        }

    }

    public void setParamName(String[] names) {
        this.paramNames = names;
        if (params != null) {
            initParamValues();
        }
    }

    public void setFieldsConfig(FormConfig fieldsConfig) {
        this.fieldTypes = fieldsConfig.getFieldTypes();
        this.setParamName(fieldsConfig.getParamNames());
    }

    /**
     * @return Returns the savedSearch.
     */
    public String getSavedSearch() {
        return savedSearch;
    }

    /**
     * @param savedSearch
     *            The savedSearch to set.
     */
    public void setSavedSearch(String savedSearch) {
        this.savedSearch = savedSearch;
    }

    private void initParamValues() {
        String[] tokens;
        try {
            logger.debug("Input " + this.params);
            // Splits on the literal sequence "./-"; the first token is skipped and token i+1 is
            // stored under paramNames[i], so "x./-a./-b" with names {p,q} gives p="a" and q="b".
            tokens = this.params.split("\\./-");

            // If there are more tokens than names, the loop runs past paramNames, and the
            // resulting exception is rethrown below as IllegalArgumentException.
            for (int i = 0; i < tokens.length - 1; i++) {
                String key = paramNames[i];
                String val = tokens[i + 1];

                String type = fieldTypes.get(key);

                // list and range fields hold comma-separated values
                Object value = StringUtils.trimToEmpty(val);
                if ("list".equals(type) || "range".equals(type)) {
                    // Splits the untrimmed value, so "1, 2" yields "1" and " 2"; fields of other
                    // types keep the trimmed string.
                    value = StringUtils.split(val, ",");
                }
                // start always stays a plain string
                if ("start".equals(key)) {
                    value = StringUtils.trimToEmpty(val);
                }
                searchData.put(key, value);
            }

        } catch (Exception e) {
            logger.error("Fail to init the param Info", e);
            throw new IllegalArgumentException("Fail to init the param info", e);
        }

    }

}
