package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.text;

/**
 * A subclass of TextBoxView that's ideally suited for simple String representation.
 *
 */
public class TextBoxStringView extends TextBoxView<String> {

    /**
     * Constructs a TextBoxView with a initial model value and the state of 
     * the widget's IsReadOnly property.
     * 
     * @param data The initial value to use.
     * @param isReadOnly The initial state of the textbox.
     */
    public TextBoxStringView(String data, boolean isReadOnly) {
        super(data, isReadOnly);
    }

    /**
     * Constructs a TextBoxView with a initial model value and the default 
     * state of the widget's IsReadOnly property (false).
     * 
     * @param initialValue The initial value to use.
     */
    public TextBoxStringView(String initialValue) {
        this(initialValue, false);
    }

    /**
     * Constructs a TextBoxView with a empty value and the default 
     * state of the widget's IsReadOnly property (false).
     */
    public TextBoxStringView() {
        // The view starts with an empty text box and is editable.
        super("", false);
    }

    public String getViewValue() {
        // Returns exactly what was typed, including an empty string; it is never parsed or
        // trimmed.
        return textWidget.getText();
    }

    public void setViewValue(String data) {
        textWidget.setText(data);
    }


}
