/*
 * Shows a platform date picker seeded from a year and month argument, and passes the chosen date
 * to a weakly held listener. The initial day is always today's day of the month.
 */
package com.vallera.podifi.android.client.whitelabel.lib.ui.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
	
	/**
	 * Weak, so the dialog does not keep the listener alive; after collection the chosen date is
	 * dropped.
	 */
	private WeakReference<DatePickerListener> dpListenerRef = new WeakReference<>(null);
	
	public interface DatePickerListener {
		void onDateChanged(int year, int month, int day);
	}
	
	private static final String YEAR = "year";
	private static final String MONTH = "month";
	
	/**
	 * month uses Calendar's zero-based numbering, as DatePickerDialog expects; year -1 means "use
	 * today".
	 */
	public static DatePickerFragment newInstance(DatePickerListener listener, int month, int year) {
		DatePickerFragment f = new DatePickerFragment();
		f.dpListenerRef = new WeakReference<>(listener);
		Bundle args = new Bundle();
		args.putInt(MONTH, month);
		args.putInt(YEAR, year);
		f.setArguments(args);
		return f;
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int day, month, year;
		Calendar c = Calendar.getInstance();
		day = c.get(Calendar.DAY_OF_MONTH);
		
		year = (this.getArguments().getInt(YEAR));
		// The -1 sentinel replaces both year and month with the current ones and ignores the
		// stored month.
		if (year == -1) {
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
		} else {
			month = this.getArguments().getInt(MONTH);
		}
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}
	
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		DatePickerListener listener = dpListenerRef.get();
		if (listener != null) {
			// monthOfYear is zero-based, as the dialog reports it.
			listener.onDateChanged(year, monthOfYear, dayOfMonth);
		}
	}
	
}
