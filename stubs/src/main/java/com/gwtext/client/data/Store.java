// Stand-in for com.gwtext.client.data.Store (gwt-ext, not on Maven Central): the ordered records that a ComboBox
// lists. Widgets that show a store register a listener to be told of every change.
package com.gwtext.client.data;

import java.util.ArrayList;
import java.util.List;

public class Store {

    /** Told after each change of the store's records. */
    public interface ChangeListener {
        void storeChanged(Store store);
    }

    private final RecordDef recordDef;
    private final List<Record> records = new ArrayList<Record>();
    private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

    public Store(RecordDef recordDef) {
        this.recordDef = recordDef;
    }

    public RecordDef getRecordDef() {
        return recordDef;
    }

    public void add(Record record) {
        record.setStore(this);
        records.add(record);
        fire();
    }

    public void insert(int index, Record record) {
        record.setStore(this);
        records.add(index, record);
        fire();
    }

    /** The record at the index; null when out of range. */
    public Record getAt(int index) {
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    public int indexOf(Record record) {
        return records.indexOf(record);
    }

    public void remove(Record record) {
        if (records.remove(record)) {
            record.setStore(null);
            fire();
        }
    }

    public void removeAll() {
        for (Record r : records) {
            r.setStore(null);
        }
        records.clear();
        fire();
    }

    public int getCount() {
        return records.size();
    }

    public void addChangeListener(ChangeListener listener) {
        listeners.add(listener);
    }

    public void removeChangeListener(ChangeListener listener) {
        listeners.remove(listener);
    }

    void recordChanged(Record record) {
        fire();
    }

    private void fire() {
        for (ChangeListener l : new ArrayList<ChangeListener>(listeners)) {
            l.storeChanged(this);
        }
    }
}
