/*
 * Turns one encoded parameter string into a map of named search values. setParam supplies the
 * string and setParamName or setFieldsConfig supplies the names. Whichever of the two arrives
 * second triggers initParamValues, and setting either one again re-parses and overwrites matching
 * keys in searchData.
 */
package com.sysavio.workflow.web.formbeans;

import com.sysavio.workflow.web.actions.FormConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Search form
 */
public class SearchForm extends BaseForm {

    private static final long serialVersionUID = 4525432349969809427L;

    private static final Logger logger = Logger.getLogger(SearchForm.class);

    private Map<String, Object> searchData = new HashMap<String, Object>();
    private String params;
    private String savedSearch;
    private String[] paramNames;
        
    private Map<String, String> fieldTypes = new HashMap<String, String>();

    public Map<String, Object> getSearchData() {
        return searchData;
    }
    public void setSearchData(Map<String, Object> data) {
        this.searchData = data;
    }

    public void setParam(String param) {
        logger.debug("Setting Param ----" + param);
        this.params = param;
        if (this.paramNames != null) {
            initParamValues();
        }
    }    
    public void setParamName(String[] names) {
        this.paramNames = names;
        if (this.params != null) {
            initParamValues();
        }
    }
    /**
     * Field types are stored before setParamName runs, so they are already in place if that call
     * triggers parsing.
     */
    public void setFieldsConfig(FormConfig fieldsConfig) {
        fieldTypes = fieldsConfig.getFieldTypes();
        setParamName(fieldsConfig.getParamNames());
    }

    public String getSavedSearch() {
        return savedSearch;
    }
    public void setSavedSearch(String savedSearch) {
        this.savedSearch = savedSearch;
    }

    private void initParamValues() {
        try {
           logger.debug("Input " + params);

           // The pattern matches the literal sequence "./-", and the first token is skipped, so
           // token i+1 pairs with paramNames[i]. For example, "x./-a./-b,c" with names [q, ids],
           // where ids has type "list", gives q="a" and ids=["b","c"]. Trailing empty tokens are
           // dropped by String.split.
           String [] tokens = params.split("\\./-");
           // Having fewer names than tokens minus one throws ArrayIndexOutOfBoundsException, which
           // the catch below turns into an IllegalArgumentException.
           for (int i = 0; i < tokens.length - 1; i++) {
               String key = this.paramNames[i];
               String val = tokens[i+1];
               String type = fieldTypes.get(key);
               Object value = StringUtils.trimToEmpty(val);
               // Values of type "list" or "range" are split on commas without trimming; every
               // other value is stored as trimmed text.
               if ("list".equals(type) || "range".equals(type)) {
                   value = StringUtils.split(val, ",");
               }
               // The key "start" is always stored as trimmed text, even if its configured type is
               // list or range.
               if ("start".equals(key)) {
                   value = StringUtils.trimToEmpty(val);
               }
               searchData.put(key, value);
           }
        } catch (Exception e) {
            logger.error("Fail to init the param Info", e);
            // Entries stored before the failure stay in searchData.
            throw new IllegalArgumentException("Fail to init the param info", e);
        }
    }

}
