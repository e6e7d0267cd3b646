package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.client.ui.RadioButton;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * This is the {@link RadioButtonWidget} wrapper class to be used to expose a gwt class to the
 * widget toolkit
 * </p>
 */
public class RadioButtonWidget extends RadioButton implements INeptuneWidget {
    /**
     * Create a radio button.
     * 
     * @param name
     *            the name of the group of radio buttons to which this radio button belongs
     */
    public RadioButtonWidget(String name) {
	// Radio buttons that share a name form one group, in which only one can be checked.
	super(name);
	initializeWidget();
    }

    /**
     * Create a radio button with a specified label.
     * 
     * @param name
     *            the name of the group of radio buttons to which this radio button belongs
     * @param label
     *            the radio button's label
     */
    public RadioButtonWidget(String name, String label) {
	// The label goes to the superclass as text, not HTML.
	super(name, label);
	initializeWidget();
    }

    /**
     * This constructor is an alternative to RadioButton(String name, String label) that takes a
     * boolean parameter that specifies whether the label should be rendered as HTML.
     * 
     * @param name
     *            the name of the group of radio buttons to which this radio button belongs
     * @param label
     *            the radio button's label
     * @param asHTML
     *            true to render the label as HTML, false to render it as text
     */
    public RadioButtonWidget(String name, String label, boolean asHTML) {
	// With asHTML true the label is rendered as HTML, so it must not carry unescaped user input.
	super(name, label, asHTML);
	initializeWidget();
    }

    private void initializeWidget() {}
}
