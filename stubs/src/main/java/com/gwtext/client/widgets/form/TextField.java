// Stand-in for com.gwtext.client.widgets.form.TextField (gwt-ext, not on Maven Central; plain GWT here): a Field
// whose text is checked against a minimum and maximum length (the field is marked invalid, with the message as its
// tooltip, while it is not), whose text can be selected and edited at the caret, and which can grow to fit its text.
package com.gwtext.client.widgets.form;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;

public class TextField extends Field {

    private int minLength;
    private int maxLength = Integer.MAX_VALUE;
    private String minLengthText = "The minimum length for this field is {0}";
    private String maxLengthText = "The maximum length for this field is {0}";
    private boolean selectOnFocus;
    private boolean grow;
    private int growMin = 5;
    private int growMax = 60;

    public TextField() {
        super();
        init();
    }

    public TextField(String fieldLabel) {
        super(fieldLabel);
        init();
    }

    public TextField(String fieldLabel, String name) {
        super(fieldLabel, name);
        init();
    }

    public TextField(String fieldLabel, String name, int width) {
        super(fieldLabel, name, width);
        init();
    }

    public TextField(JavaScriptObject jsObj) {
        super(jsObj);
        init();
    }

    private void init() {
        input.addFocusHandler(new FocusHandler() {
            public void onFocus(FocusEvent event) {
                if (selectOnFocus) {
                    input.selectAll();
                }
            }
        });
        input.addKeyUpHandler(new KeyUpHandler() {
            public void onKeyUp(KeyUpEvent event) {
                validate();
                if (grow) {
                    autoSize();
                }
            }
        });
    }

    public void setMinLength(int minLength) {
        this.minLength = minLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setMinLengthText(String minLengthText) {
        this.minLengthText = minLengthText;
    }

    public void setMaxLengthText(String maxLengthText) {
        this.maxLengthText = maxLengthText;
    }

    /** Checks the length rules; marks the field invalid with the message, or valid. */
    public boolean validate() {
        int len = getValue().length();
        String error = null;
        if (len > 0 && len < minLength) {
            error = minLengthText.replace("{0}", String.valueOf(minLength));
        } else if (len > maxLength) {
            error = maxLengthText.replace("{0}", String.valueOf(maxLength));
        }
        if (error == null) {
            input.removeStyleName("x-form-invalid");
            input.setTitle(isHideLabel() || getFieldLabel() == null ? "" : getFieldLabel());
            return true;
        }
        input.addStyleName("x-form-invalid");
        input.setTitle(error);
        return false;
    }

    public boolean isValid() {
        int len = getValue().length();
        return !(len > 0 && len < minLength) && len <= maxLength;
    }

    public void setSelectOnFocus(boolean selectOnFocus) {
        this.selectOnFocus = selectOnFocus;
    }

    /** Whether autoSize fits the field to its text. */
    public void setGrow(boolean grow) {
        this.grow = grow;
    }

    public void setGrowMin(int chars) {
        this.growMin = chars;
    }

    public void setGrowMax(int chars) {
        this.growMax = chars;
    }

    /** With grow on, sets the field's width (in characters) to fit its text, between growMin and growMax. */
    public void autoSize() {
        if (grow) {
            int chars = Math.max(growMin, Math.min(growMax, preferredChars() + 1));
            input.setVisibleLength(chars);
        }
    }

    /** The number of characters the field should show. */
    protected int preferredChars() {
        return getValue().length();
    }

    public void selectText() {
        input.selectAll();
    }

    /** Selects the characters from start (included) to end (excluded). */
    public void selectText(int start, int end) {
        input.setSelectionRange(start, Math.max(0, end - start));
    }

    /** {selection start, selection end}. */
    public int[] getCaretPosition() {
        int start = input.getCursorPos();
        return new int[] {start, start + input.getSelectionLength()};
    }

    public void setCaretPosition(int caretStart, int numToSelect) {
        input.setSelectionRange(caretStart, numToSelect);
    }

    /** Replaces the selection (or inserts at the caret) with the text, leaving the caret after it. */
    public void insertAtCaret(String text) {
        String value = getValue();
        int start = Math.min(input.getCursorPos(), value.length());
        int end = Math.min(start + input.getSelectionLength(), value.length());
        setValue(value.substring(0, start) + text + value.substring(end));
        input.setCursorPos(start + text.length());
    }
}
