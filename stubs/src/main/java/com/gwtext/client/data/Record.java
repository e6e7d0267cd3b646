// Stand-in for com.gwtext.client.data.Record (gwt-ext, not on Maven Central): one row of a Store: an id and a value
// per field of its RecordDef. Edits between beginEdit and endEdit are applied together at endEdit, and the store is
// told of the change.
package com.gwtext.client.data;

import java.util.HashMap;
import java.util.Map;

public class Record {

    private final String id;
    private final RecordDef recordDef;
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Map<String, Object> pending;
    private Store store;

    Record(String id, RecordDef recordDef) {
        this.id = id;
        this.recordDef = recordDef;
    }

    public String getId() {
        return id;
    }

    void setStore(Store store) {
        this.store = store;
    }

    void setValue(String field, Object value) {
        values.put(field, value);
    }

    public Object getAsObject(String field) {
        if (pending != null && pending.containsKey(field)) {
            return pending.get(field);
        }
        return values.get(field);
    }

    public String getAsString(String field) {
        Object v = getAsObject(field);
        return v == null ? null : v.toString();
    }

    public void beginEdit() {
        if (pending == null) {
            pending = new HashMap<String, Object>();
        }
    }

    /** Sets a field: at once, or at endEdit when an edit is open. */
    public void set(String field, Object value) {
        FieldDef def = recordDef.getField(field);
        Object v = def == null ? value : def.convert(value);
        if (pending != null) {
            pending.put(field, v);
        } else {
            values.put(field, v);
            changed();
        }
    }

    public void endEdit() {
        if (pending != null) {
            values.putAll(pending);
            pending = null;
            changed();
        }
    }

    public void cancelEdit() {
        pending = null;
    }

    private void changed() {
        if (store != null) {
            store.recordChanged(this);
        }
    }
}
