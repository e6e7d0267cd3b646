package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.text;

/**
 * A subclass of TextBoxView that's ideally suited for simple Integer representation.
 *
 */
public class TextBoxIntegerView extends TextBoxView<Integer> {

    /**
     * Constructs a TextBoxView with a initial model value and the state of 
     * the widget's IsReadOnly property.
     * 
     * @param data The initial value to use.
     * @param isReadOnly The initial state of the textbox.
     */
    public TextBoxIntegerView(Integer data, boolean isReadOnly) {
        super(data, isReadOnly);
    }

    /**
     * Constructs a TextBoxView with a initial model value and the default 
     * state of the widget's IsReadOnly property (false).
     * 
     * @param initialValue The initial value to use.
     */
    public TextBoxIntegerView(Integer initialValue) {
        super(initialValue, false);
    }

    /**
     * Constructs a TextBoxView with the value 0 and the default 
     * state of the widget's IsReadOnly property (false).
     */
    public TextBoxIntegerView() {
        // The view starts showing "0" and is editable.
        this(0, false);
    }

    public Integer getViewValue() {
        // Typed text is parsed strictly. "12" gives 12, while "", " 12", "12a" or "2147483648"
        // throw NumberFormatException, so callers must handle bad input.
        return Integer.parseInt(textWidget.getText());
    }

    public void setViewValue(Integer data) {
        // A null value throws NullPointerException.
        textWidget.setText(data.toString());
    }


}
