package com.selvebex.blewatch.utils;

import android.app.DatePickerDialog;
import android.content.Context;

/**
 * A DatePickerDialog that keeps the title it is given.
 */
public class MyDateDialog extends DatePickerDialog {

	public MyDateDialog(Context context, OnDateSetListener callBack, int year, int monthOfYear,
			int dayOfMonth, String title) {
		super(context, callBack, year, monthOfYear, dayOfMonth);
		setTitle(title);
	}
}
