// Stand-in for com.gwtext.client.data.StringFieldDef (gwt-ext, not on Maven Central): a field that keeps its value
// as text.
package com.gwtext.client.data;

public class StringFieldDef extends FieldDef {

    public StringFieldDef(String name) {
        super(name);
    }

    @Override
    protected Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
