// Stand-in for com.gwtext.client.widgets.form.Field (gwt-ext, not on Maven Central; plain GWT here): a form field
// around a text input, with a name, a label text, a read-only state and FieldListeners (focus, blur, and change,
// reported on blur when the value differs from the one at focus).
package com.gwtext.client.widgets.form;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.TextBox;
import com.gwtext.client.widgets.BoxComponent;
import com.gwtext.client.widgets.form.event.FieldListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The label text is never rendered as a label here; it only becomes the input's tooltip (title),
 * whereas in gwt-ext a form layout draws it beside the field.
 */
public class Field extends BoxComponent {

    protected final FlowPanel wrap;
    protected final TextBox input;
    private final List<FieldListener> listeners = new ArrayList<FieldListener>();
    private String fieldLabel;
    private boolean hideLabel;
    private String valueAtFocus;

    public Field() {
        this(new TextBox());
    }

    public Field(String fieldLabel) {
        this();
        setFieldLabel(fieldLabel);
    }

    public Field(String fieldLabel, String name) {
        this(fieldLabel);
        setName(name);
    }

    public Field(String fieldLabel, String name, int width) {
        this(fieldLabel, name);
        setWidth(width);
    }

    /** Wraps an input element already in the page (the JavaScriptObject is that element). */
    public Field(JavaScriptObject jsObj) {
        // In gwt-ext this constructor wraps an existing Ext JS component object; here the object
        // must be an input element, which the TextBox wraps in place.
        this(TextBox.wrap(jsObj.<com.google.gwt.dom.client.Element>cast()));
    }

    private Field(TextBox box) {
        super(new FlowPanel());
        wrap = (FlowPanel) getWidget();
        input = box;
        wrap.setStyleName("x-form-field-wrap");
        input.setStyleName("x-form-text");
        input.addStyleName("x-form-field");
        if (!box.isAttached()) {
            wrap.add(input);
        }
        input.addFocusHandler(new FocusHandler() {
            public void onFocus(FocusEvent event) {
                valueAtFocus = getValue();
                for (FieldListener l : new ArrayList<FieldListener>(listeners)) {
                    l.onFocus(Field.this);
                }
            }
        });
        input.addBlurHandler(new BlurHandler() {
            public void onBlur(BlurEvent event) {
                String now = getValue();
                if (valueAtFocus == null ? now != null && now.length() > 0 : !valueAtFocus.equals(now)) {
                    fireChange(now, valueAtFocus);
                }
                for (FieldListener l : new ArrayList<FieldListener>(listeners)) {
                    l.onBlur(Field.this);
                }
            }
        });
    }

    public void addListener(FieldListener listener) {
        listeners.add(listener);
    }

    protected List<FieldListener> getListeners() {
        return listeners;
    }

    protected void fireChange(Object newVal, Object oldVal) {
        for (FieldListener l : new ArrayList<FieldListener>(listeners)) {
            l.onChange(this, newVal, oldVal);
        }
    }

    public String getName() {
        return input.getName();
    }

    public void setName(String name) {
        input.setName(name);
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
        if (!hideLabel && fieldLabel != null) {
            input.setTitle(fieldLabel);
        }
    }

    /** Whether a form layout shows no label for this field. */
    public void setHideLabel(boolean hideLabel) {
        this.hideLabel = hideLabel;
        input.setTitle(hideLabel || fieldLabel == null ? "" : fieldLabel);
    }

    public boolean isHideLabel() {
        return hideLabel;
    }

    public int getTabindex() {
        return input.getTabIndex();
    }

    public void setTabIndex(int tabIndex) {
        input.setTabIndex(tabIndex);
    }

    public void focus() {
        input.setFocus(true);
    }

    /** Focuses the field, selecting its text when asked. */
    public void focus(boolean selectText) {
        input.setFocus(true);
        if (selectText) {
            input.selectAll();
        }
    }

    /** The field's text; an empty string when empty. */
    public String getValue() {
        return input.getText();
    }

    public void setValue(String value) {
        input.setText(value == null ? "" : value);
    }

    public String getValueAsString() {
        return getValue();
    }

    public void clearValue() {
        input.setText("");
    }

    public void setReadOnly(boolean readOnly) {
        input.setReadOnly(readOnly);
    }

    public boolean isReadOnly() {
        return input.isReadOnly();
    }

    @Override
    protected void onDisabledChanged(boolean disabled) {
        input.setEnabled(!disabled);
    }
}
