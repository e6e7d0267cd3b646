/*
 * Holds one handler's settings: a message UID, a class loader and a map of named string
 * parameters. Callers fill the map with addParameter and read it back by plain name or by
 * HandlerParameter constant. Typed lookups use the constant's name, so getClassName reads the
 * entry stored under "CLASS_NAME". The default config path is built from the UID.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class HandlerConfigurationImpl.
 */
public class HandlerConfigurationImpl implements IHandlerConfiguration {

    private String messageUID;
    private ClassLoader classLoader;
    private Map<String, String> params;
    public static final String CONFIG_PATH = "adaptor/";

    /**
     * Instantiates a new handler configuration impl.
     * 
     * @param uid
     *            the uid
     * @param loader
     *            the loader
     */
    public HandlerConfigurationImpl(final String uid, final ClassLoader loader) {
        this.messageUID = uid;
        this.classLoader = loader;
        // The map starts empty, so any name that was never added reads back as null.
        this.params = new HashMap<String, String>();
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.conf.IHandlerConfiguration#getClassName()
     */
    public String getClassName() {
        return getParameterValue(HandlerParameter.CLASS_NAME);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.conf.IHandlerConfiguration#getParameterNames
     * ()
     */
    public List<String> getParameterNames() {
        // Copies the keys into a new list, so changing the result leaves params untouched; the
        // order follows HashMap iteration, not insertion order.
        List<String> names = new ArrayList<String>();
        for (String name : params.keySet()) {
            names.add(name);
        }
        return names;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.conf.IHandlerConfiguration#getParameterValue
     * (java.lang.String)
     */
    public String getParameterValue(final String paramterName) {
        return params.get(paramterName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.conf.IHandlerConfiguration#addParameter(java
     * .lang.String, java.lang.String)
     */
    public void addParameter(final String name, final String value) {
        // A second put under the same name replaces the earlier value; HashMap also accepts null
        // names and values.
        params.put(name, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.sysavio.workflow.adaptor.conf.IHandlerConfiguration#getParameterValue
     * (com.sysavio.workflow.adaptor.conf.HandlerParameter)
     */
    public String getParameterValue(final HandlerParameter param) {
        // HandlerParameter does not override toString, so the constant's name is the key: SELECTOR
        // looks up "SELECTOR".
        return getParameterValue(param.toString());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.conf.IConfiguration#getClassLoader()
     */
    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.sysavio.workflow.adaptor.conf.IConfiguration#getMessageUID()
     */
    public String getMessageUID() {
        return messageUID;
    }

    public String getDefaultConfigPath() {
        // For example, UID "abc" gives "adaptor/abc/", and a null UID gives "adaptor/null/".
        String path = CONFIG_PATH + this.getMessageUID() + "/";
        return path;
    }

}
