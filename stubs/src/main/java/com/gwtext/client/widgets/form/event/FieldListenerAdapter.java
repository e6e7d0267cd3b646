// Stand-in for com.gwtext.client.widgets.form.event.FieldListenerAdapter (gwt-ext, not on Maven Central): a
// FieldListener that ignores every event, for subclasses to override the ones they need.
package com.gwtext.client.widgets.form.event;

import com.gwtext.client.widgets.form.Field;

public class FieldListenerAdapter implements FieldListener {

    public void onFocus(Field field) {
    }

    public void onBlur(Field field) {
    }

    public void onChange(Field field, Object newVal, Object oldVal) {
    }
}
