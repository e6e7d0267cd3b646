// Stand-in for com.gwtext.client.widgets.form.event.ComboBoxListenerAdapter (gwt-ext, not on Maven Central): a
// ComboBoxListener that ignores every event, for subclasses to override the ones they need.
package com.gwtext.client.widgets.form.event;

import com.gwtext.client.data.Record;
import com.gwtext.client.widgets.form.ComboBox;

public class ComboBoxListenerAdapter extends FieldListenerAdapter implements ComboBoxListener {

    public void onSelect(ComboBox comboBox, Record record, int index) {
    }

    public void onExpand(ComboBox comboBox) {
    }

    public void onCollapse(ComboBox comboBox) {
    }
}
