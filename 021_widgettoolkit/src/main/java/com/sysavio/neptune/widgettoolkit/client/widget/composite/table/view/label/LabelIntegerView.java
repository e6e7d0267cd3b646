package com.sysavio.neptune.widgettoolkit.client.widget.composite.table.view.label;

/**
 * A subclass of LabelView that's ideally suited for simple Integer representation.
 *
 */
public class LabelIntegerView extends LabelView<Integer> {

    /**
     * Constructs a LabelView with a initial model value.
     * 
     * @param initialValue The initial model value.
     */
    public LabelIntegerView(Integer initialValue) {
        super(initialValue);
    }

    @Override
    public Integer getViewValue() {
        // Throws NumberFormatException unless the label text is a plain decimal integer. For
        // example "42" gives 42, but "" or "4 2" throws.
        return Integer.parseInt(label.getText());
    }

    @Override
    public void setViewValue(Integer data) {
        // A null value throws NullPointerException; 42 is shown as "42".
        label.setText(data.toString());
    }
}
