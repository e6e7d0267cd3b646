// Stand-in for com.gwtext.client.data.RecordDef (gwt-ext, not on Maven Central): the fields of the records of a
// Store, and the maker of its records.
package com.gwtext.client.data;

public class RecordDef {

    private final FieldDef[] fields;

    public RecordDef(FieldDef[] fields) {
        this.fields = copy(fields);
    }

    public FieldDef[] getFields() {
        return copy(fields);
    }

    // GWT's emulated arrays have no clone().
    private static FieldDef[] copy(FieldDef[] fields) {
        FieldDef[] copy = new FieldDef[fields.length];
        System.arraycopy(fields, 0, copy, 0, fields.length);
        return copy;
    }

    FieldDef getField(String name) {
        for (FieldDef f : fields) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        return null;
    }

    /**
     * @param id     the record's id, unique in its store
     * @param values the field values, in the order of the fields
     */
    public Record createRecord(String id, Object[] values) {
        Record r = new Record(id, this);
        for (int i = 0; i < fields.length && i < values.length; i++) {
            r.setValue(fields[i].getName(), fields[i].convert(values[i]));
        }
        return r;
    }
}
