// Stand-in for com.gwtext.client.widgets.form.event.ComboBoxListener (gwt-ext, not on Maven Central): a
// FieldListener of a ComboBox, also told when an item is picked from the list and when the list opens or closes.
package com.gwtext.client.widgets.form.event;

import com.gwtext.client.data.Record;
import com.gwtext.client.widgets.form.ComboBox;

public interface ComboBoxListener extends FieldListener {

    void onSelect(ComboBox comboBox, Record record, int index);

    void onExpand(ComboBox comboBox);

    void onCollapse(ComboBox comboBox);
}
