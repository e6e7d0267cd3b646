package com.sysavio.workflow.adaptor.conf;

public interface IAdaptorConfiguration
{
    /**
     * Provides a fully qualified class name of the Adaptor configuration reading strategy class
     * @return a class name of the Adaptor configuration reading strategy class to be used by Adaptor
     */
    public String getConfigurationStrategyClassName();

    /**
     * Parameters can be added by string or by enum key. Lookup takes only a string name.
     */
    public void addParameter(String name, Object value);

    public void addParameter(AdaptorConfigurationParameter param, Object vale);

    public Object getParameterValue(String name);
}
