/*
 * Chains two platform dialogs. The date dialog opens on the date of initial. Once a date is set, a
 * 24-hour time dialog opens on the hour and minute of initial. The chosen moment is formatted and
 * handed to the listener together with the caller's type.
 */
package com.priralio.tanshu.datepicker;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.util.Calendar;

/**
 * Picks a date, then a time (24 h), and reports it as "yyyy-MM-dd HH:mm".
 */
public class TimePickerManager {
    private final Activity mActivity;
    /**
     * Set it before a time is picked; the time callback calls it without a check.
     */
    private TimePickerInterface mListener;

    public TimePickerManager(Activity activity) {
        mActivity = activity;
    }

    public void setListener(TimePickerInterface listener) {
        mListener = listener;
    }

    /**
     * @param type 1 for the start time, 2 for the end time; passed back to the listener
     */
    public void show(int type, Calendar initial) {
        new DatePickerDialog(mActivity, (dateView, year, month, dayOfMonth) ->
                new TimePickerDialog(mActivity, (timeView, hourOfDay, minute) -> {
                    Calendar selected = Calendar.getInstance();
                    // Seconds are set to 0. The month is 0-based, as the date dialog reports it
                    // and as Calendar expects; for example, March arrives as 2.
                    selected.set(year, month, dayOfMonth, hourOfDay, minute, 0);
                    String time = DateFormatUtils.long2Str(selected.getTimeInMillis(), "yyyy-MM-dd HH:mm");
                    // Both listener methods get the same string, with the change hook called
                    // first.
                    mListener.setTimeSelectChangeListener(time, type);
                    mListener.setTime(time, type);
                }, initial.get(Calendar.HOUR_OF_DAY), initial.get(Calendar.MINUTE), true).show(),
                initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH)).show();
    }

    public interface TimePickerInterface {
        void setTimeSelectChangeListener(String time, int type);

        void setTime(String startTime, int type);
    }
}
