/*
 * Holds a handler's settings as string pairs, and reads the class name from the entry keyed by the
 * name of the single HandlerParameter constant.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HandlerConfigurationImpl implements IHandlerConfiguration
{
    private Map<String, String> params = new HashMap<String, String>();

    @Override
    public String getClassName()
    {
        return getParameterValue(HandlerParameter.CLASS_NAME);
    }

    @Override
    public List<String> getParameterNames()
    {
        List<String> names = new ArrayList<String>();
        for (String name : params.keySet())
        {
            names.add(name);
        }
        return names;
    }

    @Override
    public String getParameterValue(String paramterName)
    {
        return params.get(paramterName);
    }

    @Override
    public void addParameter(String name, String value)
    {
        params.put(name, value);
    }

    /**
     * Keys on the constant's name, so a parameter must be named exactly CLASS_NAME for
     * getClassName to find it; an absent key gives null.
     */
    private String getParameterValue(HandlerParameter param)
    {
        return getParameterValue(param.toString());
    }
}
