package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.datepicker.client.DateBox;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

import java.util.Date;

/**
 * <p>
 * The {@link DateBoxWidget} class is a special form of a
 * {@link com.google.gwt.user.datepicker.client.DateBox}.
 * </p>
 */
public class DateBoxWidget extends DateBox implements INeptuneWidget {
    /**
     * Create a {@link DateBoxWidget} with a {@link DatePickerWidget date picker}, no initial date
     * and the default format.
     */
    public DateBoxWidget() {
	// The toolkit's own picker is used, and a null date leaves the box empty at start.
	this(new DatePickerWidget(), null, new DateBox.DefaultFormat());
    }

    /**
     * Create a {@link DateBoxWidget}.
     * 
     * @param picker
     *            the {@link DatePicker date picker} to display the calendar
     * @param date
     *            the date to display in the {@link DateBox date box}
     * @param format
     *            the format used to render the date
     */
    public DateBoxWidget(DatePicker picker, Date date, DateBox.Format format) {
	super(picker, date, format);
	// Runs after the superclass constructor, so any setup here sees a fully built DateBox.
	initializeWidget();
    }

    private void initializeWidget() {}
}
