/*
 * Holds a dispatcher's settings as a name-to-value map, with typed accessors that look values up
 * by the string form of a DispatcherParameter constant.
 */
package com.sysavio.workflow.adaptor.conf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DispatcherConfigurationImpl implements IDispatcherConfiguration
{
    /**
     * Keys are unique, so adding a name again replaces the earlier value.
     */
    private Map<String, Object> params = new HashMap<String, Object>();

    @Override
    public String getClassName()
    {
        return (String)getParameterValue(DispatcherParameter.CLASS_NAME);
    }

    @Override
    public List<String> getParameterNames()
    {
        // Copies the keys into a new list, so callers can change it without touching the map; the
        // order follows HashMap iteration and is not fixed.
        List<String> names = new ArrayList<String>();
        for (String name : params.keySet())
        {
            names.add(name);
        }
        return names;
    }

    @Override
    public Object getParameterValue(String parameterName)
    {
        return params.get(parameterName);
    }

    @Override
    public void addParameter(String name, Object value)
    {
        params.put(name, value);
    }

    @Override
    public Object getParameterValue(DispatcherParameter param)
    {
        return getParameterValue(param.toString());
    }

    @Override
    public boolean isStateful()
    {
        // The value is cast to String; a missing entry gives null, which parseBoolean treats as
        // false, and only "true" in any letter case gives true.
        String tmp = (String)getParameterValue(DispatcherParameter.STATEFUL.toString());
        return Boolean.parseBoolean(tmp);
    }
}
