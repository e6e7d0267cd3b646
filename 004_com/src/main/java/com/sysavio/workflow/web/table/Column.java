package com.sysavio.workflow.web.table;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Serializable bean. Each column attribute is a string value keyed by the attribute's name.
 */
public class Column implements Serializable {

    /**
     * Column is a representation of a single column in a table. It contains all the attributes
     * that apply to a single column.
     */
    private static final long serialVersionUID = 1L;

    private HashMap<String, String> columnAttributesMap= new HashMap<String, String>();

    /**
     * Gets the attribute for a column. For example if you need to see the column name
     * <pre>
     * <code>
     * String attributevalue = column.getColumnAttribute("name");
     * </code>
     * </pre>
     * @param key attribute name
     * @return String value of the attribute
     */
    public String getColumnAttribute(String key){
        // Returns null for an attribute that has not been set.
        return (String)columnAttributesMap.get(key);
    }

    /**
     * Sets the attribute for a column. For example a name attribute of a column
     * <pre>
     * <code>
     * column.setColumnAttribute("name","longMessage");
     * </code>
     * </pre>
     */
    public void setColumnAttribute(String key,String value){
        columnAttributesMap.put(key,value);
    }

    /** Gets the entire Map containing all attributes with their values. */
    public HashMap<String, String> getColumnAttributesMap() {
        return columnAttributesMap;
    }

    /** sets the map containing all the attributes with their values. */
    public void setColumnAttributesMap(HashMap<String, String> columnAttributesMap) {
        // Stores the caller's map itself. Later changes to it by the caller show up in this
        // column.
        this.columnAttributesMap = columnAttributesMap;
    }
}
