// Stand-in for com.gwtext.client.data.FieldDef (gwt-ext, not on Maven Central): one named field of a RecordDef.
package com.gwtext.client.data;

public abstract class FieldDef {

    private final String name;

    protected FieldDef(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The value as the field keeps it. */
    protected abstract Object convert(Object value);
}
