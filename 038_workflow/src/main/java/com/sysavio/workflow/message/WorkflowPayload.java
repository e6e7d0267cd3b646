package com.sysavio.workflow.message;

import com.sysavio.workflow.message.util.AbstractTree;
import com.sysavio.workflow.message.util.Scalar;
import com.sysavio.workflow.message.util.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * This object is the payload MessageBody of a workflow service protocol
 * message. This contains data that can be parsed by the workflow service.
 */
public class WorkflowPayload
    extends MultiLevelPayload
{
    /**
     * Returns a String representation of this object.
     * 
     * @return A String representation of this object.
     */
    @Override
    public String toString()
    {
        // The text is that of the collection returned by getAll, with no prefix.
        return getAll().toString();
    }

    /**
     * Sets the value of the named parameter, replacing any earlier value.
     */
    @Override
    public void putValue(String name, String value)
    {
        remove(name);
        super.putValue(name, value);
    }

    /**
     * Sets the value of the named parameter, replacing any earlier value. A
     * list is kept as a subtree holding the text of each item, in order; any
     * other value is kept as its text.
     */
    public void putValue(String name, Object value)
    {
        if (value instanceof List)
        {
            remove(name);
            Tree list = new Tree(name);
            for (Object item : (List<?>) value)
            {
                list.add(new Scalar(item == null ? null : item.toString()));
            }
            putTree(name, list);
        }
        else
        {
            putValue(name, value == null ? null : value.toString());
        }
    }

    /**
     * Returns the value of the named parameter: its text, or the list of the
     * texts of its items for a list; null if there is no such parameter.
     */
    public Object getParameterValue(String name)
    {
        for (AbstractTree child : ((Tree) getPayload()).getTreeList())
        {
            if (child instanceof Tree && ((Tree) child).getKey().equals(name))
            {
                List<AbstractTree> value = ((Tree) child).getTreeList();
                if (value.size() != 1)
                {
                    continue;
                }
                if (value.get(0) instanceof Scalar)
                {
                    return ((Scalar) value.get(0)).getValue();
                }
                List<String> items = new ArrayList<String>();
                for (AbstractTree item : ((Tree) value.get(0)).getTreeList())
                {
                    if (item instanceof Scalar)
                    {
                        items.add(((Scalar) item).getValue());
                    }
                }
                return items;
            }
        }
        return null;
    }

    /**
     * Returns the names of the parameters, in the order they were first set.
     */
    public Collection<String> getParameterNames()
    {
        Set<String> names = new LinkedHashSet<String>();
        for (AbstractTree child : ((Tree) getPayload()).getTreeList())
        {
            if (child instanceof Tree)
            {
                names.add(((Tree) child).getKey());
            }
        }
        return names;
    }

    /**
     * Removes the named parameter.
     */
    public void remove(String name)
    {
        Iterator<AbstractTree> children = ((Tree) getPayload()).getTreeList().iterator();
        while (children.hasNext())
        {
            AbstractTree child = children.next();
            if (child instanceof Tree && ((Tree) child).getKey().equals(name))
            {
                children.remove();
            }
        }
    }
}
