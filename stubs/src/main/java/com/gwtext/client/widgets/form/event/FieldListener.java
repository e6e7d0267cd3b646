// Stand-in for com.gwtext.client.widgets.form.event.FieldListener (gwt-ext, not on Maven Central): told when a
// Field gets or loses the focus, and when its value changed (reported when the field loses the focus).
package com.gwtext.client.widgets.form.event;

import com.gwtext.client.widgets.form.Field;

public interface FieldListener {

    void onFocus(Field field);

    void onBlur(Field field);

    void onChange(Field field, Object newVal, Object oldVal);
}
