// Stand-in for com.gwtext.client.data.ObjectFieldDef (gwt-ext, not on Maven Central): a field that keeps any object
// as it is.
package com.gwtext.client.data;

public class ObjectFieldDef extends FieldDef {

    public ObjectFieldDef(String name) {
        super(name);
    }

    @Override
    protected Object convert(Object value) {
        return value;
    }
}
