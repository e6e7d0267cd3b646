package com.sysavio.neptune.widgettoolkit.client.widget.basic;

import com.google.gwt.user.datepicker.client.CalendarModel;
import com.google.gwt.user.datepicker.client.CalendarView;
import com.google.gwt.user.datepicker.client.DatePicker;
import com.google.gwt.user.datepicker.client.MonthSelector;
import com.sysavio.neptune.widgettoolkit.client.widget.INeptuneWidget;

/**
 * <p>
 * The {@link DatePickerWidget} class extends the
 * {@link com.google.gwt.user.datepicker.client.DatePicker} to customize the GWT Datepicker around
 * the Neptune environment.
 * </p>
 */
public class DatePickerWidget extends DatePicker implements INeptuneWidget {
    /**
     * Create a {@link DatePickerWidget}.
     */
    public DatePickerWidget() {
	// Runs after the implicit super() call, so the picker is fully built before any setup here.
	initializeWidget();
    }

    /**
     * Create a {@link DatePickerWidget} with the specified sub-widgets.
     * 
     * @param monthSelector
     *            the {@link MonthSelector month selector} to use
     * @param view
     *            the {@link CalendarView calendar view} to use
     * @param model
     *            the {@link CalendarModel calendar model} to use
     */
    protected DatePickerWidget(MonthSelector monthSelector, CalendarView view, CalendarModel model) {
	// Subclasses can supply their own month selector, view and model; they are built before
	// initializeWidget() runs.
	super(monthSelector, view, model);
	initializeWidget();
    }

    private void initializeWidget() {}
}
